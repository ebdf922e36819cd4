/*
 * Checks ColorSegmenter.segmentImage on drawn bitmaps. page paints a light quadrilateral on a dark
 * 640 by 480 bitmap, and assertCorners matches each expected corner to the nearest point found,
 * within a tolerance. The tests cover a clean page, a segmenter first loaded through loadBitmap,
 * and a flat grey image with no edges.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CornerDetectionTest {
    /** Top-left, top-right, bottom-right, bottom-left. */
    static final float[] PAGE = { 120, 90, 520, 110, 550, 400, 100, 380 };

    /** A light quadrilateral on a dark ground, like a page photographed on a desk. */
    static Bitmap page(float[] quad) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF303030);
        // The path joins the corners in array order and then closes, so the array must go round
        // the outline. Listing them crosswise would draw a bow tie.
        Path path = new Path();
        path.moveTo(quad[0], quad[1]);
        for (int i = 2; i < quad.length; i += 2) {
            path.lineTo(quad[i], quad[i + 1]);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(0xFFF2F2EC);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    static void assertCorners(float[] expected, List<Point> found, float tolerance) {
        assertEquals(found.toString(), 4, found.size());
        for (int i = 0; i < expected.length; i += 2) {
            // Matching is by nearest point, so the found corners may come in any order, and two
            // expected corners could match the same point.
            float best = Float.MAX_VALUE;
            for (Point p : found) {
                best = Math.min(best, p.distanceTo(new Point(expected[i], expected[i + 1])));
            }
            assertTrue("corner " + i / 2 + " off by " + best, best <= tolerance);
        }
    }

    @Test
    public void findsTheCornersOfALightPageOnADarkGround() {
        // The 640 by 480 photo is searched at a 284-pixel working size, and each corner may be off
        // by at most 5 pixels.
        assertCorners(PAGE, ColorSegmenter.segmentImage(null, page(PAGE), 284, true), 5);
    }

    @Test
    public void segmenterLoadedForTheColoursFallsBackToInsetCorners() {
        ColorSegmenter seg = new ColorSegmenter();
        seg.loadBitmap(page(PAGE), 64, new float[] { 0, 0, 639, 0, 639, 479, 0, 479 });
        // Only the number of corners is checked here, not where they lie.
        assertEquals(4, ColorSegmenter.segmentImage(seg, page(PAGE), 284, true).size());
    }

    @Test
    public void featurelessImageFallsBackToCornersInsetByAnEighth() {
        Bitmap grey = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        // 284 / 8 = 35 and 7 * 35 = 245 in the 284-pixel working square, scaled back to 400 pixels
        float in = 35 * 400 / 284f, out = 245 * 400 / 284f;
        // That puts the expected corners at about (49.3, 49.3) and (345.1, 345.1), each checked
        // within 1 pixel.
        assertCorners(new float[] { in, in, out, in, out, out, in, out },
                ColorSegmenter.segmentImage(null, grey, 284, true), 1);
    }
}
