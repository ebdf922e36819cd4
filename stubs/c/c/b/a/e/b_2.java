// Stand-in for Google Play services' CreateFileActivityBuilder (not available here); the intent is built by c.c.b.a.h.g.k.
package c.c.b.a.e;

public class b_2 {
    public final c.c.b.a.h.g.k a = new c.c.b.a.h.g.k();
    /** initial contents */
    public e b;
    /** initial contents set */
    public boolean c;
}
