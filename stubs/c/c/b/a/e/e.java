// Stand-in for Google Play services' DriveContents (not available here); the work is in c.c.b.a.h.g.l.
package c.c.b.a.e;

public interface e {
}
