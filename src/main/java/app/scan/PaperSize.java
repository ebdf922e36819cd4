/*
 * Matches the shape of a detected four-corner outline against a fixed table of standard paper
 * aspect ratios. toDimensions turns the eight corner coordinates into a width and height.
 * matchStandardSizes or getNearestSizes then build one scored PaperSize per table entry, where the
 * score is the gap between ratios and lower is better. RATIOS, NAMES and NAME_IDS are parallel
 * arrays, so one index picks the same size in all three.
 */
package app.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaperSize implements Comparable<Object> {
    /**
     * Width divided by height for each standard size, in ascending order; the inverse ratio stands
     * for the rotated sheet.
     */
    public static final float[] RATIOS = {
        0.5f,       // RECEIPT
        0.60714287f,// LEGAL
        0.6469833f, // ANSI_B
        0.6666667f, // ARCH_B
        0.70902616f,// A4
        0.71428573f,// ARCH_E1
        0.77272725f,// LETTER
        1.0f,       // SQUARE
        1.7254902f  // BUSINESS_CARD
    };
    public static final String[] NAMES = {
        "RECEIPT",
        "LEGAL",
        "ANSIB",
        "ARCHB",
        "A4",
        "ARCHE1",
        "LETTER",
        "SQUARE",
        "BUSINESSCARD"
    };
    public static final int[] NAME_IDS = {
        StringIds.receipt,
        StringIds.legal,
        StringIds.ansi_b,
        StringIds.arch_b,
        StringIds.a4,
        StringIds.arch_e1,
        StringIds.letter,
        StringIds.square,
        StringIds.business_card
    };

    /**
     * Position in the three parallel arrays, or -1 for a measured size built from a width and
     * height.
     */
    public int index;

    public float width;
    public float height;

    /**
     * Absolute difference between the measured ratio and the table ratio, lower being closer; 999
     * for a measured size.
     */
    public final float score;

    public boolean selected;

    /**
     * Returns every table entry in table order, not sorted, with the lowest score marked selected;
     * on a tie the earlier entry wins because the test is strict. With a measured ratio of 0.7, A4
     * scores about 0.009 and ARCH_E1 about 0.014, so A4 is selected. With allowRotation, a
     * landscape ratio such as 1.41 is also compared through its inverse.
     */
    public static PaperSize[] matchStandardSizes(final float[] corners, final boolean allowRotation) {
        float[] dimensions = toDimensions(corners);
        PaperSize actual = new PaperSize(dimensions[0], dimensions[1]);

        List<PaperSize> sizes = new ArrayList<>();
        PaperSize closest = null;
        float ratio = actual.width / actual.height;
        float minimum = Float.MAX_VALUE;

        for (int i = 0; i < RATIOS.length; i++) {
            float s = Math.abs(RATIOS[i] - ratio);
            float s2 = Math.abs(RATIOS[i] - (1.0f / ratio));

            if (allowRotation) {
                s = Math.min(s, s2);
            }

            PaperSize size = new PaperSize(i, s);
            sizes.add(size);

            if (s < minimum) {
                minimum = s;
                closest = size;
            }
        }

        // A NaN ratio, as from an all-zero outline, fails every comparison and leaves closest
        // null.
        if (closest != null) {
            closest.selected = true;
        }
        return sizes.toArray(new PaperSize[1]);
    }
    public PaperSize(float width, float height) {
        this.width = width;
        this.height = height;
        this.index = -1;
        this.score = 999;
        this.selected = false;
    }

    /**
     * Width holds the table ratio and height is 1, so width / height gives that ratio back.
     */
    public PaperSize(int index, float score) {
        this.index = index;
        this.width = RATIOS[index];
        this.height = 1.0f;
        this.score = score;
        this.selected = false;
    }

    /**
     * Expects corners as x,y pairs for four points, so at least eight values; side k runs from
     * point k to the next point, wrapping back to point 0. The longer side of each opposite pair
     * is stretched by the taper of the other pair: sides 100, 200, 80, 200 give r1 = 1.25 and r2 =
     * 1, so the result is {100, 250}.
     */
    public static float[] toDimensions(final float[] corners) {
        float[] sides = new float[corners.length / 2];

        for (int i = 0; i < corners.length; i += 2) {
            int nextIndex = (i + 2) % corners.length;
            sides[i / 2] = Angles.distance(
                    corners[i], corners[i + 1],
                    corners[nextIndex], corners[nextIndex + 1]
            );
        }

        float width = Math.max(sides[0], sides[2]);
        float height = Math.max(sides[1], sides[3]);
        float minWidth = Math.min(sides[0], sides[2]);
        float minHeight = Math.min(sides[1], sides[3]);

        float r1 = (width / minWidth);
        float r2 = (height / minHeight);

        return new float[] { width * r2, height * r1 };
    }

    /**
     * Only valid for table entries; index -1 is out of range for NAMES.
     */
    public String getName() {
        return NAMES[index];
    }

    /**
     * Clamps the index, so -1 gives the first name and any index past the end gives the last.
     */
    public static String getLocalizedName(Context context, int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= NAME_IDS.length) {
            index = NAME_IDS.length - 1;
        }
        return context.getString(NAME_IDS[index]);
    }

    /**
     * Always ignores orientation and returns the whole table sorted by ascending score, so the
     * best match comes first.
     */
    public PaperSize[] getNearestSizes() {
        List<PaperSize> sizes = new ArrayList<>();
        float ratio = this.width / this.height;

        for (int i = 0; i < RATIOS.length; i++) {
            float s1 = Math.abs(RATIOS[i] - ratio);
            float s2 = Math.abs(RATIOS[i] - (1.0f / ratio));

            sizes.add(new PaperSize(i, Math.min(s1, s2)));
        }

        Collections.sort(sizes);

        return sizes.toArray(new PaperSize[1]);
    }

    public float getRatio() {
        if (this.index >= 0) {
            return RATIOS[this.index];
        }

        // Falls back to 1.0 when either side is zero or negative.
        return (this.width > 0 && this.height > 0) ? this.width / this.height : 1.0f;
    }

    @Override
    public int compareTo(Object object) {
        float targetScore = ((PaperSize) object).score;

        if (this.score > targetScore) {
            return 1;
        } else if (this.score < targetScore) {
            return -1;
        }
        return 0;
    }
}
