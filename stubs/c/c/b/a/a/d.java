// Stand-in for the ads SDK's AdSize (the ad service can't be had here): a banner size in dp.
package c.c.b.a.a;

public class d {
    /** The tablet banner, 728 x 90. */
    public static final d j = new d(728, 90);
    /** The phone banner, 320 x 50. */
    public static final d k = new d(320, 50);

    public final int width;
    public final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
