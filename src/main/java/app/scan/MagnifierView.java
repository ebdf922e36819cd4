/*
 * Shows a scaled, turned copy of the current page bitmap with a movable cursor, plus an inset
 * square near the top-left that enlarges the area under the cursor. rebuild runs from onDraw while
 * state is 0. It sizes the buffers, fits the turned page into the view through polyMatrix, and
 * keeps the inverse so screen points map back to page pixels. Touches move the cursor relative to
 * where a drag began and mark the sampler dirty. onDraw then copies a window of page pixels around
 * the cursor, at most once per 20 ms, and draws it into the inset. A short tap near the cursor or
 * in the inset toggles magnifyEnabled on the fragment.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MagnifierView extends View {
    /**
     * Maps view points to page pixels. rebuild sets it to the inverse of polyMatrix. Being static,
     * it is shared by every instance.
     */
    public static Matrix inverseMatrix;
    public Paint circlePaint;
    public Paint framePaint;
    /**
     * View-sized image of the page drawn through polyMatrix, recreated by each rebuild.
     */
    public Bitmap mapBitmap;
    public MagnifyFragment fragment;
    public float imageHeight;
    public float imageWidth;

    /**
     * Cursor position at the start of the current drag, in view coordinates. Negative values mean
     * unset, and rebuild then places the cursor. Like the other static arrays here, it is shared
     * by all instances.
     */
    public static final float[] magnifierCenter = {-1.0f, -1.0f};
    /**
     * Live cursor position: magnifierCenter plus the drag offset, kept inside the page's screen
     * rectangle.
     */
    public static final float[] magnifierScreenPos = new float[2];
    /**
     * Maps the sample window into renderBitmap. It turns the window by rotation and shifts it so
     * the cursor's pixel stays at the centre.
     */
    public static final Matrix magnifierMatrix = new Matrix();
    /**
     * Where the current press went down; drag offsets are measured from here.
     */
    public static final float[] touchDownPos = {0.0f, 0.0f};
    /**
     * Unit for the ring size and for the tap and proximity distances used in onDraw and
     * onTouchEvent.
     */
    public float magnifierRadius;
    /**
     * Size of the copied window, capped by viewSize and by the page size.
     */
    public int sampleWidth;
    public int sampleHeight;
    public Bitmap sampleBitmap;
    public Bitmap renderBitmap;
    /**
     * Side in pixels of the inset square and of the top-left touch region.
     */
    public int boxSize;
    public Paint dimPaint;
    /**
     * Factor from finger travel to cursor travel, chosen anew on each press.
     */
    public float touchScale = 0.8f;
    public MagnifierSampler sampler;
    /**
     * 0 until rebuild succeeds, then 1. While it is not 1, onDraw only tries rebuild and
     * onTouchEvent only consumes events.
     */
    public int state;
    public float[] srcCorners;
    public float[] dstCorners;
    public float offsetX;
    public float offsetY;
    public Paint dashPaint;
    public RectF imageRect;
    public RectF frameRect;
    public float scaledWidth;
    public float scaledHeight;
    public int viewSize;
    /**
     * In degrees. rebuild counts it in whole quarter turns (45 counts as 0), while sample rotates
     * the inset by the exact value.
     */
    public int rotation;
    public DashPathEffect dashEffect;
    public Matrix polyMatrix;
    public Paint ringPaint;
    public final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    public boolean isTapping = false;

    /**
     * Copies page pixels around the cursor into sampleBitmap and limits how often that happens.
     * Touches and rebuild set dirty, and each sample clears it.
     */
    public class MagnifierSampler {
        public int[] pixels;
        public boolean dirty;
        public long lastSampleTime = 0;

        public MagnifierSampler() {
        }

        /**
         * Maps the screen point to page coordinates and centres a sampleWidth by sampleHeight
         * window on it. Where the window would overhang the page, it is slid back inside.
         */
        public void sample(float screenX, float screenY) {
            long currentTime = System.currentTimeMillis();
            // Recorded before the copy, so a failed copy also counts as done. It is retried only
            // after a touch or rebuild marks the sampler dirty again.
            lastSampleTime = currentTime;
            dirty = false;

            float[] displayPos = new float[]{screenX, screenY};
            inverseMatrix.mapPoints(displayPos);

            float sampleX = clamp(displayPos[0], 0.0f, imageWidth - 1.0f);
            float sampleY = clamp(displayPos[1], 0.0f, imageHeight - 1.0f);

            int rawLeft = (int) sampleX - (sampleWidth / 2);
            int rawTop = (int) sampleY - (sampleHeight / 2);

            // The upper bound is never negative because rebuild caps the window at the page size.
            // Example: page 1000 wide, window 400, cursor x 900: rawLeft is 700, clamped to 600.
            int sampleLeft = (int) clamp(rawLeft, 0.0f, imageWidth - sampleWidth);
            int sampleTop = (int) clamp(rawTop, 0.0f, imageHeight - sampleHeight);

            Angles.doNothingPair("DS", "mag map, width = " + sampleWidth + " height = " + sampleHeight);

            try {
                // getPixels throws if the bitmap is recycled or the window lies outside it. The
                // catch then leaves sampleBitmap and magnifierMatrix as they were.
                fragment.getCurrentBitmap().getPixels(pixels, 0, sampleWidth, sampleLeft, sampleTop, sampleWidth, sampleHeight);
                sampleBitmap.setPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
            } catch (Throwable e) {
                return;
            }

            magnifierMatrix.setRotate(rotation, sampleWidth / 2, sampleHeight / 2);
            // preTranslate acts before the rotation and shifts the window back by the amount it
            // was slid, so the cursor's pixel is drawn at the centre again. Example: cursor x 10,
            // width 200: rawLeft is -90 and sampleLeft is 0, so the shift is 90 and page column 10
            // lands at 100.
            magnifierMatrix.preTranslate(sampleLeft - rawLeft, sampleTop - rawTop);
        }

        /**
         * True only after a touch or rebuild and more than 20 ms past the last sample, which
         * limits copies to about 50 a second.
         */
        public boolean shouldRefresh() {
            long currentTime = System.currentTimeMillis();
            return dirty && currentTime - lastSampleTime > 20;
        }
    }

    public MagnifierView(Context context) {
        super(context);
    }

    /**
     * The lower bound is applied first, so if min exceeds max the result is max.
     */
    public float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        }
        return value > max ? max : value;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // state starts at 0, so the first draw builds everything. A rebuild that fails returns
        // before setting state, so the next draw tries again.
        if (state == 0) {
            rebuild();
        }
        if (state == 1 && mapBitmap != null && !mapBitmap.isRecycled()) {
            canvas.drawBitmap(mapBitmap, 0.0f, 0.0f, null);
            float cursorX = magnifierScreenPos[0];
            float cursorY = magnifierScreenPos[1];

            // Draw outer ring
            float ringRadius = fragment.magnifyEnabled ? magnifierRadius * 16.0f : magnifierRadius * 8.0f;
            // The ring is 16 radii while magnifying and 8 otherwise.
            canvas.drawCircle(cursorX, cursorY, ringRadius, circlePaint);

            // Buffers can be missing after a failed allocation in rebuild, and the page bitmap can
            // be gone. In either case only the map and ring are drawn.
            if (getSampler().pixels != null
                    && sampleBitmap != null
                    && renderBitmap != null
                    && fragment.getCurrentBitmap() != null
                    && !fragment.getCurrentBitmap().isRecycled()) {

                if (getSampler().shouldRefresh()) {
                    getSampler().sample(cursorX, cursorY);
                } else if (getSampler().dirty) {
                    // too soon after the last sample: draw again once the next one is due
                    postInvalidateDelayed(20);
                }

                // renderBitmap is refilled white each frame, so any part the shifted window does
                // not cover shows white. Without a fresh sample, the previous one is redrawn.
                Canvas renderCanvas = new Canvas(renderBitmap);
                renderCanvas.drawColor(Color.WHITE);
                renderCanvas.drawBitmap(sampleBitmap, magnifierMatrix, null);

                // The inset is scaled from the sample size to imageRect. With magnification off,
                // dimPaint's alpha of 48 draws it faint.
                if (fragment.magnifyEnabled) {
                    canvas.drawBitmap(renderBitmap, null, imageRect, null);
                } else {
                    canvas.drawBitmap(renderBitmap, null, imageRect, dimPaint);
                }
                canvas.drawRect(frameRect, framePaint);
            }
        }
    }

    /**
     * Created on first use, so every caller shares one sampler.
     */
    public MagnifierSampler getSampler() {
        if (sampler == null) {
            sampler = new MagnifierSampler();
        }
        return sampler;
    }

    /**
     * Keeps x between the left and right corners and y between the top and bottom of the page's
     * screen rectangle. Before rebuild sets dstCorners, the point is moved to the origin instead.
     */
    public void clampToBounds(float[] point) {
        float[] dst = dstCorners;
        if (dst == null) {
            point[0] = 0.0f;
            point[1] = 0.0f;
            return;
        }
        point[0] = Math.max(point[0], dst[0]);
        point[0] = Math.min(point[0], dstCorners[2]);
        point[1] = Math.max(point[1], dstCorners[1]);
        point[1] = Math.min(point[1], dstCorners[5]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] touchPos = {event.getX(), event.getY()};

        // Touches are consumed but ignored until rebuild has finished.
        if (state != 1) {
            return true;
        }

        boolean needsRedraw = false;

        // A press in the corner box or within 32 radii of the cursor may become a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPos[0] = touchPos[0];
            touchDownPos[1] = touchPos[1];
            float dist = Angles.distance(magnifierCenter[0], magnifierCenter[1], touchDownPos[0], touchDownPos[1]);

            // Corner tap region check
            if ((touchDownPos[0] < boxSize && touchDownPos[1] < boxSize) || dist < magnifierRadius * 32.0f) {
                isTapping = true;
            } else {
                isTapping = false;
            }

            // The inset region counts only while magnifying. There the scale is negative, so the
            // cursor moves against the finger. Example: sample 400 and box 200 give -1.6.
            if (touchPos[0] < boxSize && touchPos[1] < boxSize && fragment.magnifyEnabled) {
                touchScale = -(sampleWidth / (float) boxSize) * 0.8f;
            } else if (dist < magnifierRadius * 32.0f) {
                // Presses near the cursor move it at 0.32 of the finger's travel.
                touchScale = 0.32000002f;
            } else {
                touchScale = 0.8f;
            }
            needsRedraw = true;
        }

        // Calculate follow offset
        float offsetX = (touchPos[0] - touchDownPos[0]) * touchScale;
        float offsetY = (touchPos[1] - touchDownPos[1]) * touchScale;

        // Down and move place the cursor relative to where the drag began, not at the finger.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            magnifierScreenPos[0] = magnifierCenter[0] + offsetX;
            magnifierScreenPos[1] = magnifierCenter[1] + offsetY;
            clampToBounds(magnifierScreenPos);
            needsRedraw = true;
        }

        // On up, a press that moved under 16 radii clicks and toggles magnification. The final
        // position becomes the base for the next drag.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isTapping) {
                isTapping = false;
                float dist = Angles.distance(touchPos[0], touchPos[1], touchDownPos[0], touchDownPos[1]);

                // Example: a radius of 2 allows 32 pixels of travel for a tap.
                if (dist < magnifierRadius * 16.0f) {
                    AudioManager audio = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) {
                        audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    }
                    fragment.magnifyEnabled = !fragment.magnifyEnabled;
                    needsRedraw = true;
                }
            }
            magnifierCenter[0] = magnifierScreenPos[0];
            magnifierCenter[1] = magnifierScreenPos[1];
        }

        if (needsRedraw) {
            invalidate();
            // Marking the sampler dirty makes the next onDraw take a fresh sample at the new
            // position.
            getSampler().dirty = true;
        }

        return true;
    }

    /**
     * Reads the page size from the fragment's current bitmap and the view size from getWidth and
     * getHeight. It sets state to 1 only at the end, after mapBitmap is drawn.
     */
    public void rebuild() {
        polyMatrix = new Matrix();
        MagnifierView.inverseMatrix = new Matrix();
        imageWidth = fragment.getCurrentBitmap().getWidth();
        imageHeight = fragment.getCurrentBitmap().getHeight();
        // Example: viewSize 600 and a page of 400x900 give a 400x600 window.
        sampleWidth = (int) Math.min(viewSize, imageWidth);
        sampleHeight = (int) Math.min(viewSize, imageHeight);

        // Old bitmaps are recycled and the pixel array dropped before the new ones are allocated,
        // which lowers peak memory.
        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }
        if (sampleBitmap != null) {
            sampleBitmap.recycle();
            sampleBitmap = null;
        }
        if (renderBitmap != null) {
            renderBitmap.recycle();
            renderBitmap = null;
        }

        getSampler().pixels = null;
        System.gc();

        try {
            getSampler().dirty = true;
            getSampler().pixels = new int[(sampleWidth * sampleHeight)];
            sampleBitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, Bitmap.Config.ARGB_8888);
            renderBitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, Bitmap.Config.ARGB_8888);
            new Canvas(sampleBitmap).drawColor(Color.BLACK);
            dimPaint = new Paint();
            dimPaint.setColor(Color.argb(48, 0, 0, 0));
            dimPaint.setStyle(Paint.Style.FILL);
        } catch (Throwable e) {
            // Allocation failure: disable magnifier
            fragment.magnifyEnabled = false;
        }

        // imageRect starts one pixel right of and below frameRect, and both end at boxSize + 4.
        imageRect = new RectF(5.0f, 5.0f, (boxSize + 5.0f) - 1.0f, (boxSize + 5.0f) - 1.0f);
        frameRect = new RectF(4.0f, 4.0f, boxSize + 4.0f, boxSize + 4.0f);

        // Calculate source and destination corner mapping
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Clockwise quarter turns 0 to 3, as the sample turns: 90 gives 1, 270 and -90 give 3.
        // Odd counts swap width and height.
        int rotSteps = (rotation / 90 % 4 + 4) % 4;
        float srcW;
        float srcH;

        if (rotSteps == 1 || rotSteps == 3) {
            srcW = imageHeight;
            srcH = imageWidth;
        } else {
            srcW = imageWidth;
            srcH = imageHeight;
        }

        // Rectangular corners
        float[] rawCorners = {0.0f, 0.0f, imageWidth, 0.0f, imageWidth, imageHeight, 0.0f, imageHeight};
        srcCorners = new float[8];

        for (int i = 0; i < 4; i++) {
            // Page corner i goes to slot i + rotSteps, so setPolyToPoly sends it to screen corner
            // i + rotSteps. This turns the page by that many quarter turns. Example: with rotSteps
            // 1, the page's top-left (0,0) lands at the screen rectangle's top-right.
            int invIdx = ((i + rotSteps) * 2) % 8;
            srcCorners[invIdx] = rawCorners[i * 2];
            srcCorners[(invIdx + 1) % 8] = rawCorners[(i * 2) + 1];
        }

        // Fits the turned page at 80% of the tighter dimension. Example: view 1000x2000 and an
        // unturned page of 2000x1000 give a scale of min(0.4, 1.6) = 0.4, so 800x400.
        float scale = Math.min((viewWidth / srcW) * 0.8f, (viewHeight / srcH) * 0.8f) * 1.0f;
        scaledWidth = scale * srcW;
        scaledHeight = scale * srcH;
        // Places the page 95% of the way into the free space, toward the bottom-right. In the
        // example above, the page starts at (190, 1520).
        offsetX = ((viewWidth - scaledWidth) * 0.95f);
        offsetY = ((viewHeight - scaledHeight) * 0.95f);

        // Layout target rectangle corners
        float[] rectCorners = {
                offsetX, offsetY,
                offsetX + scaledWidth, offsetY,
                offsetX + scaledWidth, offsetY + scaledHeight,
                offsetX, offsetY + scaledHeight
        };
        dstCorners = rectCorners;

        polyMatrix.setPolyToPoly(srcCorners, 0, dstCorners, 0, srcCorners.length >> 1);
        // If inversion fails, only Angles.doNothingPair runs and inverseMatrix keeps its new
        // identity value.
        if (!polyMatrix.invert(MagnifierView.inverseMatrix)) {
            Angles.doNothingPair("DS", "A matrix arithmetic error occured");
        }
        // The first build puts the cursor two-thirds of the way across and down the page. Later
        // builds keep the stored position and only clamp it.
        if (magnifierCenter[0] < 0.0f) {
            magnifierCenter[0] = offsetX + (scaledWidth * 0.67f);
        }
        if (magnifierCenter[1] < 0.0f) {
            magnifierCenter[1] = offsetY + (scaledHeight * 0.67f);
        }

        clampToBounds(magnifierCenter);
        magnifierScreenPos[0] = magnifierCenter[0];
        magnifierScreenPos[1] = magnifierCenter[1];
        mapBitmap = null;

        try {
            mapBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            // mapBitmap stays null and is reported below
        }

        // Without the view-sized bitmap nothing can be drawn. The fragment's parent is asked to
        // exit with a message, and state stays 0.
        if (mapBitmap == null) {
            Angles.doNothingPair("DS", "null map = " + viewWidth + ", " + viewHeight);
            fragment.statusText = "Overflow error, please try again (005).";
            fragment.getFragmentParent().exitWithMessage(fragment.statusText.toString(), 1);
            return;
        }

        Canvas mapCanvas = new Canvas(mapBitmap);
        // The page is drawn here once; later frames reuse mapBitmap.
        mapCanvas.drawBitmap(fragment.getCurrentBitmap(), polyMatrix, null);
        state = 1;
    }
}
