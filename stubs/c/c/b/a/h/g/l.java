// Stand-in for Google Play services' DriveContents (not available here): the contents and their closed / stream-taken flags.
package c.c.b.a.h.g;

public class l implements c.c.b.a.e.e {
    public final c.c.b.a.e.a_2 a_5;
    /** closed */
    public boolean b;
    /** output stream taken */
    public boolean c;

    public l(c.c.b.a.e.a_2 contents) {
        a_5 = contents;
    }
}
