// Stand-in for the ads SDK's AdSize (the ad service can't be had here): a banner size in dp.
package com.google.android.gms.ads;

public class AdSize {
    /** The tablet banner, 728 x 90. */
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    /** The phone banner, 320 x 50. */
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * The SDK exposes the size through getWidth and getHeight instead.
     */
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
