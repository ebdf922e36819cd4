// Stand-in for Google Play services' DriveContentsResult (not available here).
package c.c.b.a.h.g;

import com.google.android.gms.common.api.Status;

public class g implements c.c.b.a.e.d.a_2 {
    public final Status a;
    public final c.c.b.a.e.e c;

    public g(Status status, c.c.b.a.e.e contents) {
        a = status;
        c = contents;
    }

    @Override
    public Status getStatus() {
        return a;
    }

    /** getDriveContents */
    public c.c.b.a.e.e c() {
        return c;
    }
}
