// Stand-in for Google Play services' DriveApi (not available here); the work is in c.c.b.a.h.g.d.
package c.c.b.a.e;

public interface d {
    /** DriveContentsResult */
    interface a_2 extends com.google.android.gms.common.api.Result {
    }
}
