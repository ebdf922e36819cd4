// Stand-in for Google Play services' ResultCallback (not available here).
package c.c.b.a.d.m;

public interface i {
    /** onResult */
    void a(h result);
}
