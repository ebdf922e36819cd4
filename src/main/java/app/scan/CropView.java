/*
 * Displays the scan bitmap rotated and scaled into this view and overlays a four-corner selection
 * that the user drags, with shading outside it, a thirds grid, handles and a magnifier.
 * computeLayout builds imageMatrix (bitmap to view) and its inverse, the image rectangle dstPoints
 * used for clamping, a pre-rendered full-view bitmap, and the static points array, seeded from
 * fragment.capturePoints or from defaults. onDraw runs computeLayout lazily while drawState is 0
 * and paints only when it is 1. onTouchEvent edits points in view coordinates, and Magnifier maps
 * the touch back through inverseMatrix to copy a patch of source pixels.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

import app.scan.Angles.PathConfig;

public class CropView extends View implements View.OnClickListener {

	/**
	 * Static, so every CropView shares the same four corners, held in view coordinates.
	 * computeLayout refills them and sortByAngle orders them, and touch handling moves these Point
	 * objects in place.
	 */
	public static final Point[] points = new Point[4];

	/**
	 * Default drag factor: a handle moves 0.75 of the finger's travel. onDraw also compares
	 * dragScale with this value to choose between a large disc and the target reticle for the
	 * selected handle.
	 */
	private static final float OFFSET_MIDDLE = 0.75f;
	/**
	 * Fine drag factor, used when ACTION_DOWN lands within 32 dp of the nearest handle: 100 px of
	 * finger travel moves the handle 12 px.
	 */
	private static final float TOUCH_MIDDLE = 0.12f;
	public final SelectFragment fragment;
	public final PathConfig metrics;
	/**
	 * Side of the square pixel patch the magnifier samples, e.g. density 2.0 gives 2 * 80 = 160
	 * px; computeLayout caps it by the bitmap's size.
	 */
	public final int maxSampleSize;
	public final Paint guideStrokePaint;
	public final Paint cropPaint;
	public final Paint edgeStrokePaint;
	public final Paint edgeThickPaint;
	public final DashPathEffect dashEffect;
	public final Paint gridPaint;
	public final Paint gridLinePaint;
	public final Paint shadePaint;
	public final Paint handlePaint;
	public final Paint dotPaint;
	public final Paint frameStrokePaint;
	public final ImageButton expandButton;
	public final ImageButton collapseButton;
	public final CheckBox cycleCheckBox;
	public final int rotation;
	/**
	 * On-screen side of the magnifier, e.g. density 2.0 gives 240 px, so a 160 px sample is shown
	 * at 1.5x.
	 */
	public final int magnifierSize;
	public final ViewGroup.LayoutParams fullLayoutParams;
	public Matrix imageMatrix;
	/**
	 * Static view-to-bitmap mapping, the inverse of imageMatrix; Magnifier uses it to find which
	 * source pixels lie under a touch.
	 */
	public static Matrix inverseMatrix;
	public float cropWidth;
	public float cropHeight;
	public Magnifier magnifier;
	public Bitmap magnifierBitmap;
	public Bitmap magnifierSource;
	public Canvas magnifierCanvas;
	public boolean magnifierReady;
	public int sampleWidth;
	public int sampleHeight;

	/**
	 * Index into getAllPoints (0..7): even values are corners, odd values are edge midpoints.
	 */
	public int selectedIndex;
	public final float tmpPoint[] = new float[2];
	public final float touchDown[] = { 0f, 0f };

	public LinearLayout selectToolsBar = null;
	public LinearLayout previewFlow = null;

	/**
	 * Image rectangle in view coordinates, clockwise from top-left; entries 0,1 are the top-left
	 * and 4,5 the bottom-right, and these serve as the clip and clamp bounds.
	 */
	public float[] dstPoints;

	public float bitmapWidth;
	public float bitmapHeight;

	/**
	 * Bitmap corners rotated by the rotation quadrant, paired slot by slot with dstPoints for
	 * setPolyToPoly.
	 */
	public float[] srcPoints;

	public float offsetX;
	public float offsetY;

	public Bitmap fullBitmap;

	public final RectF arcRect = new RectF();
	public final Matrix magnifierMatrix = new Matrix();
	public final Path outlinePath = new Path();
	/**
	 * Snapshot taken at ACTION_DOWN of the previous, selected and next entries of getAllPoints.
	 * Moves are computed as snapshot plus total delta, never incrementally.
	 */
	public final Point[] dragPoints = new Point[3];
	public RectF magnifierSrcRect;
	public RectF magnifierDstRect;
	public RectF magnifierFrame;
	public Paint magnifierBorderPaint;
	public Matrix previewCorners = null;

	/**
	 * Bitmap size after rotation: width and height are swapped for 90 and 270 degrees.
	 */
	public float rotatedWidth;
	public float rotatedHeight;

	public int lastEdgeMode = 0;
	/**
	 * 0 means not laid out yet (onDraw will call computeLayout), 1 means ready to draw, 2 is set
	 * by refresh. If computeLayout returns early, the value stays what it was.
	 */
	public int drawState;
	public float dragScale = OFFSET_MIDDLE;

	/**
	 * Creates density-scaled paints, puts this view in place of the parent's see-through holder
	 * contents and wires the select-tools controls. Layout waits for the first onDraw, because the
	 * view has no size yet.
	 */
	public CropView(SelectFragment fragment, int rotation, PathConfig metrics, FrameLayout parent) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.rotation = rotation;
		this.metrics = metrics;
		this.maxSampleSize = 2 * (int) (40 * metrics.density);
		this.magnifierSize = 2 * (int) (60 * metrics.density);
		Angles.isDisabled();
		this.fullLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusableInTouchMode(true);
		setSoundEffectsEnabled(true);
		LayerTypeHelper.create().setLayerType(this);
		LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
		this.guideStrokePaint = new Paint();
		this.guideStrokePaint.setColor(Color.argb(224, 000, 240, 000));
		this.guideStrokePaint.setAntiAlias(true);
		this.guideStrokePaint.setStrokeWidth(1.2f * this.metrics.density);
		this.guideStrokePaint.setStyle(Paint.Style.STROKE);
		this.guideStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.guideStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		this.cropPaint = new Paint();
		this.cropPaint.setColor(Color.argb(255, 255, 160, 000));
		this.cropPaint.setStrokeWidth(3.125f * this.metrics.density);
		this.cropPaint.setStyle(Paint.Style.STROKE);
		this.cropPaint.setAntiAlias(true);
		this.cropPaint.setStrokeCap(Paint.Cap.ROUND);
		this.cropPaint.setStrokeJoin(Paint.Join.ROUND);
		this.edgeStrokePaint = new Paint();
		this.edgeStrokePaint.setColor(Color.argb(255, 255, 32, 32));
		this.edgeStrokePaint.setAntiAlias(true);
		this.edgeStrokePaint.setStrokeWidth(1.2f * this.metrics.density);
		this.edgeStrokePaint.setStyle(Paint.Style.STROKE);
		this.edgeStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.edgeStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		this.edgeThickPaint = new Paint();
		this.edgeThickPaint.setColor(Color.argb(255, 255, 32, 32));
		this.edgeThickPaint.setStrokeWidth(3.125f * this.metrics.density);
		this.edgeThickPaint.setStyle(Paint.Style.STROKE);
		this.edgeThickPaint.setAntiAlias(true);
		this.edgeThickPaint.setStrokeCap(Paint.Cap.ROUND);
		this.edgeThickPaint.setStrokeJoin(Paint.Join.ROUND);
		this.dashEffect = new DashPathEffect(new float[] { 2.0f * this.metrics.density,
				6.0f * this.metrics.density }, 0.0f);
		this.gridPaint = new Paint();
		this.gridPaint.setColor(Color.argb(160, 255, 160, 000));
		this.gridPaint.setStrokeWidth(1.5f * this.metrics.density);
		this.gridPaint.setStyle(Paint.Style.STROKE);
		this.gridPaint.setAntiAlias(true);
		this.gridPaint.setStrokeCap(Paint.Cap.ROUND);
		this.gridPaint.setStrokeJoin(Paint.Join.ROUND);
		this.gridPaint.setPathEffect(this.dashEffect);
		this.gridLinePaint = new Paint();
		this.gridLinePaint.setColor(Color.argb(160, 255, 160, 000));
		this.gridLinePaint.setStrokeWidth(1.2f * this.metrics.density);
		this.gridLinePaint.setStyle(Paint.Style.STROKE);
		this.gridLinePaint.setAntiAlias(true);
		this.gridLinePaint.setStrokeCap(Paint.Cap.ROUND);
		this.gridLinePaint.setStrokeJoin(Paint.Join.ROUND);
		this.shadePaint = new Paint();
		this.shadePaint.setColor(Color.argb(96, 32, 32, 32));
		this.shadePaint.setStrokeWidth(0.0f);
		this.shadePaint.setStyle(Paint.Style.FILL);
		this.handlePaint = new Paint();
		this.handlePaint.setColor(Color.argb(160, 255, 160, 000));
		this.handlePaint.setAntiAlias(true);
		this.handlePaint.setStrokeWidth(1.0f);
		this.handlePaint.setStyle(Paint.Style.FILL);
		this.dotPaint = new Paint();
		this.dotPaint.setColor(Color.argb(255, 000, 240, 000));
		this.dotPaint.setAntiAlias(true);
		this.dotPaint.setStrokeWidth(1.0f);
		this.dotPaint.setStyle(Paint.Style.FILL);
		this.frameStrokePaint = new Paint();
		this.frameStrokePaint.setColor(Color.argb(192, 000, 000, 000));
		this.frameStrokePaint.setAntiAlias(true);
		this.frameStrokePaint.setStrokeWidth(3.0f * this.metrics.density);
		this.frameStrokePaint.setStyle(Paint.Style.STROKE);
		this.frameStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.frameStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		// Removing all children first leaves this view as the only child of the holder.
		setLayoutParams(this.fullLayoutParams);
		ViewGroup targetHolder = (ViewGroup) parent.findViewById(ViewIds.seethrough);
		targetHolder.removeAllViews();
		targetHolder.addView(this);
		LinearLayout overlaySpot = (LinearLayout) parent.findViewById(ViewIds.overlay);
		this.selectToolsBar = (LinearLayout) parent.findViewById(ViewIds.action_custom_select_tools);
		// Inflated without a parent, so it is not attached to anything here.
		this.previewFlow = (LinearLayout) inflater.inflate(LayoutIds.action_custom_preview_flow, null);
		this.expandButton = (ImageButton) this.selectToolsBar.findViewById(ViewIds.actionbar_select_tools_expand);
		this.collapseButton = (ImageButton) this.selectToolsBar.findViewById(ViewIds.actionbar_select_tools_collapse);
		this.cycleCheckBox = (CheckBox) this.selectToolsBar.findViewById(ViewIds.actionbar_select_tools_cycle);
		// Syncs the checkbox and the expand/collapse visibility with the fragment's stored edge
		// mode.
		setEdgeMode(fragment.getEdgeMode());
		this.cycleCheckBox.setOnClickListener(this);
		this.expandButton.setOnClickListener(this);
		this.collapseButton.setOnClickListener(this);
		this.drawState = 0;
	}

	/**
	 * Builds all geometry from the scan bitmap size and the current view size. drawState becomes 1
	 * only when every step succeeds.
	 */
	public void computeLayout() {
		int i = 0;
		this.imageMatrix = new Matrix();
		inverseMatrix = new Matrix();
		this.bitmapWidth = this.fragment.getScanBitmap().getWidth();
		this.bitmapHeight = this.fragment.getScanBitmap().getHeight();
		// Sample patch is capped by the bitmap's size so getPixels never reads past its edge, e.g.
		// a 100 px wide bitmap with maxSampleSize 160 samples 100 px.
		this.sampleWidth = (int) Math.min(this.maxSampleSize, this.bitmapWidth);
		this.sampleHeight = (int) Math.min(this.maxSampleSize, this.bitmapHeight);
		// Old bitmaps are recycled before new ones are made, so a refresh does not hold two sets
		// at once.
		if (this.fullBitmap != null) {
			this.fullBitmap.recycle();
			this.fullBitmap = null;
		}
		if (this.magnifierBitmap != null) {
			this.magnifierBitmap.recycle();
			this.magnifierBitmap = null;
		}
		if (this.magnifierSource != null) {
			this.magnifierSource.recycle();
			this.magnifierSource = null;
		}
		getMagnifier().pixels = null;
		System.gc();
		this.magnifierReady = true;
		// Any Throwable, including OutOfMemoryError, only turns the magnifier off; the rest of the
		// layout carries on.
		try {
			getMagnifier().ready = true;
			getMagnifier().pixels = new int[(this.sampleWidth * this.sampleHeight)];
			this.magnifierBitmap = Bitmap.createBitmap(this.sampleWidth, this.sampleHeight, Bitmap.Config.RGB_565);
			this.magnifierSource = Bitmap.createBitmap(this.sampleWidth, this.sampleHeight, Bitmap.Config.RGB_565);
			this.magnifierCanvas = new Canvas(this.magnifierSource);
			new Canvas(this.magnifierBitmap).drawColor(Color.BLACK);
		} catch (Throwable th) {
			this.magnifierReady = false;
		}
		// Magnifier sits 5 px from the top-left corner; magnifierFrame is 1 px larger on each side
		// so its stroke surrounds the image.
		this.magnifierSrcRect = new RectF(5.0f, 5.0f, (5.0f + this.magnifierSize) - 1.0f,
				(5.0f + this.magnifierSize) - 1.0f);
		this.magnifierDstRect = new RectF(5.0f, 5.0f, (5.0f + this.magnifierSize) - 1.0f,
				(5.0f + this.magnifierSize) - 1.0f);
		this.magnifierFrame = new RectF(4.0f, 4.0f, 4.0f + this.magnifierSize,
				4.0f + this.magnifierSize);
		float viewWidth;
		float viewHeight;
		viewWidth = 1.0f * getWidth();
		viewHeight = 1.0f * getHeight();
		// quadrant = |rotation / 90| % 4 using integer division, e.g. -90 and 90 both give 1, 450
		// gives 1 and 45 gives 0.
		int quadrant = this.rotation / 90;
		if (quadrant < 0) {
			i = -quadrant;
		} else {
			i = quadrant;
		}
		quadrant = i % 4;
		if (quadrant == 1 || quadrant == 3) {
			this.rotatedWidth = this.bitmapHeight;
			this.rotatedHeight = this.bitmapWidth;
		} else {
			this.rotatedWidth = this.bitmapWidth;
			this.rotatedHeight = this.bitmapHeight;
		}
		float srcPoints_orig[] = { 0f, 0f, this.bitmapWidth, 0f, this.bitmapWidth, this.bitmapHeight, 0f, this.bitmapHeight };
		this.srcPoints = new float[8];
		// Writes bitmap corner i into slot (quadrant + i) % 4. With quadrant 1, the bitmap's
		// bottom-left lands in slot 0, paired with the view's top-left, which turns the image 90
		// degrees clockwise.
		for (i = 0; i < 4; i++) {
			this.srcPoints[(quadrant * 2) % 8] = srcPoints_orig[i * 2];
			this.srcPoints[((quadrant * 2) + 1) % 8] = srcPoints_orig[(i * 2) + 1];
			quadrant++;
		}
		// Fits the rotated bitmap at 0.9 * 0.85 of the limiting axis. For a 1000x1600 view and a
		// 2000x3000 image: min(0.425, 0.453) * 0.9 = 0.3825, giving 765x1147.5.
		float scale = 0.9f * Math.min((viewWidth / this.rotatedWidth) * 0.85f, (viewHeight / this.rotatedHeight) * 0.85f);
		this.cropWidth = this.rotatedWidth * scale;
		this.cropHeight = this.rotatedHeight * scale;
		// Continuing the example: offsetX = 0.85 * 235 = 199.75 places the image right of centre,
		// and offsetY = 0.5 * 452.5 = 226.25 centres it vertically.
		this.offsetX = (0.85f * (viewWidth - this.cropWidth));
		this.offsetY = (0.5f * (viewHeight - this.cropHeight));
		this.dstPoints = new float[] { this.offsetX, this.offsetY, this.cropWidth + this.offsetX, this.offsetY,
				this.cropWidth + this.offsetX, this.cropHeight + this.offsetY, this.offsetX,
				this.cropHeight + this.offsetY };
		// Four point pairs define the mapping; because both sides are rectangles, it reduces to
		// rotation, scale and translation.
		this.imageMatrix.setPolyToPoly(this.srcPoints, 0, this.dstPoints, 0, this.srcPoints.length >> 1);
		// invert fails when the matrix is singular, e.g. a zero-sized view makes scale 0; the user
		// then sees a toast and the parent is asked to exit.
		boolean imageMatrixReady = this.imageMatrix.invert(inverseMatrix);
		if (!imageMatrixReady) {
			Toast.makeText(this.fragment.getActivity(), "A matrix arithmetic error occured", Toast.LENGTH_LONG)
					.show();
			this.fragment.exitMessage = "Overflow error, please try again (005).";
			this.fragment.getFragmentParent().exitWithMessage(this.fragment.exitMessage.toString(), 1);
		}

		float capturePoints[] = this.fragment.capturePoints;
		i = 0;

		// Capture points are taken only when there are exactly eight floats, four x,y pairs in
		// bitmap coordinates, which are mapped into view coordinates.
		if (capturePoints != null && this.imageMatrix != null) {
			for (float x : capturePoints) {
				i++;
			}
			if (i == 8) {
				float newPointsXY[] = new float[i];
				for (int n = 0; n < newPointsXY.length; n++) {
					newPointsXY[n] = capturePoints[n];
				}
				this.imageMatrix.mapPoints(newPointsXY);
				for (int j = 0; j < points.length * 2; j += 2) {
					if (j + 1 < newPointsXY.length) {
						points[j / 2] = new Point(newPointsXY[j], newPointsXY[j + 1]);
					} else {
						points[j / 2] = null;
					}
				}

			}
		}

		// Any other count discards every corner, so the defaults below rebuild all four.
		if (i != 8) {
			for (i = 0; i < points.length; i++) {
				points[i] = null;
			}
		}

		// Each missing corner is placed 12.5% in from a corner of the image. The choice is the
		// first quadrant, about the image centre, not yet holding a point, checked in the order
		// top-right, top-left, bottom-left, bottom-right. Counting stops at the first null, and a
		// point exactly on a centre line counts in no quadrant. From an empty array the results
		// are top-right, top-left, bottom-left, bottom-right; for a 765 px crop the x values are
		// offsetX + 669.4 or offsetX + 95.6.
		for (i = 0; i < points.length; i++) {
			if (points[i] == null) {
				float[] defaultPoint = { 20f, 20f };
				int q1 = 0;
				int q2 = 0;
				int q3 = 0;
				int q4 = 0;
				for (int j = 0; j < points.length; j++) {
					if (points[j] != null) {
						float centerX = this.offsetX + (this.cropWidth / 2);
						float centerY = this.offsetY + (this.cropHeight / 2);
						q1 += (points[j].x > centerX && points[j].y < centerY) ? 1 : 0;
						q2 += (points[j].x < centerX && points[j].y < centerY) ? 1 : 0;
						q3 += (points[j].x < centerX && points[j].y > centerY) ? 1 : 0;
						q4 += (points[j].x > centerX && points[j].y > centerY) ? 1 : 0;
					} else {
						break;
					}
				}
				if (q1 == 0) {
					defaultPoint[0] = 0.875f * this.cropWidth;
					defaultPoint[1] = 0.125f * this.cropHeight;
				} else if (q2 == 0) {
					defaultPoint[0] = 0.125f * this.cropWidth;
					defaultPoint[1] = 0.125f * this.cropHeight;
				} else if (q3 == 0) {
					defaultPoint[0] = 0.125f * this.cropWidth;
					defaultPoint[1] = 0.875f * this.cropHeight;
				} else if (q4 == 0) {
					defaultPoint[0] = 0.875f * this.cropWidth;
					defaultPoint[1] = 0.875f * this.cropHeight;
				} else {
					defaultPoint[0] = 0.875f * this.cropWidth;
					defaultPoint[1] = 0.125f * this.cropHeight;
				}
				defaultPoint[0] = defaultPoint[0] + this.offsetX;
				defaultPoint[1] = defaultPoint[1] + this.offsetY;
				clampToBounds(defaultPoint);
				points[i] = new Point(defaultPoint[0], defaultPoint[1]);
			}
		}

		// Gives the corners a consistent order around their centroid, which onDraw and the index
		// arithmetic in onTouchEvent depend on.
		sortByAngle();

		this.fullBitmap = null;

		try {
			// Full-view ARGB bitmap holding the scan already drawn through imageMatrix, so onDraw
			// only blits it.
			this.fullBitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
		} catch (Throwable th2) {
			if (this.fullBitmap != null) {
				this.fullBitmap.recycle();
				this.fullBitmap = null;
				System.gc();
			}
		}
		// Without it nothing can be drawn, so the parent is asked to exit and drawState is left
		// unchanged.
		if (this.fullBitmap == null) {
			Angles.doNothingPair("DS", "select view map = " + viewWidth + ", " + viewHeight);
			this.fragment.exitMessage = "Overflow error, please try again (005).";
			this.fragment.getFragmentParent().exitWithMessage(this.fragment.exitMessage.toString(), 1);
			return;
		}
		new Canvas(this.fullBitmap).drawBitmap(this.fragment.getScanBitmap(), this.imageMatrix,
				this.fragment.createPaint());
		this.magnifierBorderPaint = new Paint();
		this.magnifierBorderPaint.setColor(Color.BLACK);
		this.drawState = 1;

	}

	@Override
	public void onClick(View v) {
		if (v == this.cycleCheckBox) {
			// Toggles between 0 and 1 and stores the value in the fragment's settings.
			int edgeMode = (this.fragment.getEdgeMode() + 1) % 2;
			this.fragment.settings.putInt("com.teltator.android.solveto.edgeMode", edgeMode);
			this.fragment.capturePointsFilled = false;
			this.fragment.updateCorners(-1);
			// The preview returned by the fragment gets the new mode, and refresh rebuilds its
			// layout.
			CropView preview = this.fragment.findPreview();
			if (preview != null) {
				preview.setEdgeMode(edgeMode);
				preview.refresh();
			}
		} else if (v == this.expandButton) {
			// Expand and collapse pass +1 and -1 to the fragment's restartSelection.
			this.fragment.restartSelection(1);
		} else if (v == this.collapseButton) {
			this.fragment.restartSelection(-1);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Deferred to the first draw, because getWidth and getHeight are only valid after layout.
		if (this.drawState == 0) {
			computeLayout();
		}

		if (this.drawState == 1 && this.fullBitmap != null && !this.fullBitmap.isRecycled()) {
			canvas.drawBitmap(this.fullBitmap, 0f, 0f, null);
			this.outlinePath.reset();

			// Read as four x,y pairs in the order of points.
			float[] xyArray = Point.toFloatArray(points);
			// A 4x4 grid indexed row * 4 + column: corners sit at 0, 3, 15 and 12 (top-left,
			// top-right, bottom-right, bottom-left), and the other entries are one-third and
			// two-thirds along the edges.
			Point[] ps = new Point[16];

			ps[0] = new Point(xyArray[0], xyArray[1]);
			ps[3] = new Point(xyArray[2], xyArray[3]);
			ps[15] = new Point(xyArray[4], xyArray[5]);
			ps[12] = new Point(xyArray[6], xyArray[7]);

			// edge third points
			ps[1] = interpolate(ps[0], ps[3], 0.33f);
			ps[2] = interpolate(ps[0], ps[3], 0.66f);
			ps[7] = interpolate(ps[3], ps[15], 0.33f);
			ps[11] = interpolate(ps[3], ps[15], 0.66f);
			ps[13] = interpolate(ps[12], ps[15], 0.33f);
			ps[14] = interpolate(ps[12], ps[15], 0.66f);
			ps[4] = interpolate(ps[0], ps[12], 0.33f);
			ps[8] = interpolate(ps[0], ps[12], 0.66f);

			// inside third points
			ps[5] = interpolate(ps[4], ps[7], 0.33f);
			ps[6] = interpolate(ps[4], ps[7], 0.66f);
			ps[9] = interpolate(ps[8], ps[11], 0.33f);
			ps[10] = interpolate(ps[8], ps[11], 0.66f);

			// path boundary outline
			outlinePath.moveTo(ps[0].x, ps[0].y);
			outlinePath.lineTo(ps[3].x, ps[3].y);
			outlinePath.lineTo(ps[15].x, ps[15].y);
			outlinePath.lineTo(ps[12].x, ps[12].y);
			outlinePath.lineTo(ps[0].x, ps[0].y);
			outlinePath.close();

			// INVERSE_WINDING fills everything outside the quadrilateral, and the clip keeps that
			// shading inside the image rectangle. restore then removes the clip before the outline
			// is stroked.
			outlinePath.setFillType(Path.FillType.INVERSE_WINDING);
			canvas.save();

			// shade the area outside the selection, limited to the image bounds
			canvas.clipRect(dstPoints[0], dstPoints[1], dstPoints[4], dstPoints[5]);
			canvas.drawPath(outlinePath, this.shadePaint);
			outlinePath.setFillType(Path.FillType.WINDING);
			canvas.restore();

			// draw outline for this selection
			canvas.drawPath(outlinePath, this.cropPaint);

			// draw axis marks for this selection
			outlinePath.reset();
			// Joins opposite third points, which draws two lines in each direction and splits the
			// selection into a 3x3 grid.
			outlinePath.moveTo(ps[1].x, ps[1].y);
			outlinePath.lineTo(ps[13].x, ps[13].y);
			outlinePath.moveTo(ps[2].x, ps[2].y);
			outlinePath.lineTo(ps[14].x, ps[14].y);
			outlinePath.moveTo(ps[4].x, ps[4].y);
			outlinePath.lineTo(ps[7].x, ps[7].y);
			outlinePath.moveTo(ps[8].x, ps[8].y);
			outlinePath.lineTo(ps[11].x, ps[11].y);
			canvas.drawPath(outlinePath, this.gridPaint);

			// Handles and the magnifier appear only when edge mode is non-zero, the same condition
			// that enables dragging.
			if (this.fragment.getEdgeMode() != 0) {
				ps = getAllPoints();
				for (int i = 0; i < ps.length; i++) {
					if (i != this.selectedIndex || ps[i] == null) {
						if (ps[i] != null) {
							canvas.drawCircle(ps[i].x, ps[i].y, 6.0f * this.metrics.density, this.handlePaint);
						}
					} else {
						float x = ps[i].x;
						float y = ps[i].y;
						// Still OFFSET_MIDDLE means the touch began far from the handle, so a
						// large disc shows the selection. Otherwise the precise reticle is drawn.
						if (this.dragScale == OFFSET_MIDDLE) {
							canvas.drawCircle(x, y, 16.0f * this.metrics.density, this.handlePaint);
						} else {
							drawTarget(x, y, canvas);
						}
						if (this.magnifierReady) {
							x = ps[i].x;
							y = ps[i].y;
							if (getMagnifier().pixels != null && this.magnifierBitmap != null
									&& this.magnifierSource != null && this.fragment.getScanBitmap() != null
									&& !this.fragment.getScanBitmap().isRecycled()) {
								// Re-samples only after a touch has set ready and more than 20 ms
								// have passed since the last sample, which limits pixel copies
								// during a fast drag.
								if (getMagnifier().isStale()) {
									getMagnifier().updateMagnifier(x, y);
								}
								// The sample is drawn through magnifierMatrix, which rotates it to
								// screen orientation, and is then scaled into the magnifier square
								// at the top-left.
								this.magnifierCanvas.drawColor(Color.WHITE);
								this.magnifierCanvas.drawBitmap(this.magnifierBitmap, this.magnifierMatrix, null);
								canvas.drawRect(this.magnifierSrcRect, this.magnifierBorderPaint);
								canvas.drawBitmap(this.magnifierSource, null, this.magnifierDstRect, null);
								canvas.drawRect(this.magnifierFrame, this.frameStrokePaint);
								// magnifierSize / 2 is integer division; for 240 this gives 124,
								// the centre of the frame spanning 4..244.
								float midpoint = (this.magnifierSize / 2) + 4f;
								drawTarget(midpoint, midpoint, canvas);
							}
						}
					}
				}
			}
			Angles.isDisabled();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging works only in edge mode after a successful layout. All events are consumed
		// either way.
		if (this.fragment.getEdgeMode() != 0 && this.drawState == 1) {
			Point[] ps = getAllPoints();
			float[] touchPoint = new float[] { 0.0f, 0.0f };
			boolean dirty = false;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.dragScale = OFFSET_MIDDLE;
				this.touchDown[0] = event.getX();
				this.touchDown[1] = event.getY();
				// Picks the nearest of the eight handles with no distance limit, so a touch
				// anywhere grabs some handle.
				int closestDistanceIndex = 0;
				float closestDistance = 9999.0f;
				for (int i = 0; i < ps.length; i++) {
					if (ps[i] != null) {
						double x = this.touchDown[0] - ps[i].x;
						double y = this.touchDown[1] - ps[i].y;
						float distance = (float) Math.sqrt((x * x) + (y * y));
						if (distance < closestDistance) {
							closestDistanceIndex = i;
							closestDistance = distance;
						}
					}
				}
				// The distance is truncated to an int before it is compared with the 32 dp
				// threshold.
				int[] result = { closestDistanceIndex, (int) closestDistance };
				this.selectedIndex = result[0];
				if (this.selectedIndex >= ps.length || ps[this.selectedIndex] == null) {
					this.dragPoints[0] = new Point(0.0f, 0.0f);
					this.dragPoints[1] = new Point(0.0f, 0.0f);
					this.dragPoints[2] = new Point(0.0f, 0.0f);
				} else {
					this.dragPoints[0] = new Point(0.0f, 0.0f);
					this.dragPoints[1] = new Point(0.0f, 0.0f);
					this.dragPoints[2] = new Point(0.0f, 0.0f);
					// Neighbours wrap around the eight handles, e.g. index 0 snapshots handles 7,
					// 0 and 1.
					this.dragPoints[0].x = ps[((this.selectedIndex + ps.length) - 1) % ps.length].x;
					this.dragPoints[0].y = ps[((this.selectedIndex + ps.length) - 1) % ps.length].y;
					this.dragPoints[1].x = ps[this.selectedIndex].x;
					this.dragPoints[1].y = ps[this.selectedIndex].y;
					this.dragPoints[2].x = ps[(this.selectedIndex + 1) % ps.length].x;
					this.dragPoints[2].y = ps[(this.selectedIndex + 1) % ps.length].y;
					if (result[1] < 32.0f * this.metrics.density) {
						this.dragScale = TOUCH_MIDDLE;
					}
				}
				dirty = true;
			}

			// ACTION_DOWN also runs this block with a zero delta, so the grabbed corner is
			// re-clamped at once.
			if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
				touchPoint[0] = event.getX();
				touchPoint[1] = event.getY();
				float dx = (touchPoint[0] - this.touchDown[0]) * this.dragScale;
				float dy = (touchPoint[1] - this.touchDown[1]) * this.dragScale;
				this.tmpPoint[0] = this.dragPoints[1].x + dx;
				this.tmpPoint[1] = this.dragPoints[1].y + dy;
				clampToBounds(this.tmpPoint);
				// Odd indices are edge midpoints. A midpoint drag moves the two corners of that
				// edge instead of any single point.
				if (this.selectedIndex % 2 != 0 || (this.selectedIndex / 2) >= points.length) {
					int midLeft;
					int midRight;
					int adjLeft;
					int adjRight;
					// dragging an edge midpoint slides both of its corners along their neighbouring edges
					if ((this.selectedIndex / 2) < points.length) {
						// For midpoint s, the edge corners are (s-1)/2 and (s+1)/2 and the corners
						// beyond them are (s-3)/2 and (s+3)/2, all mod 8 before halving. For s = 1
						// this gives corners 0 and 1, which slide along the lines to corners 3 and
						// 2.
						midLeft = (((this.selectedIndex - 1) + ps.length) % ps.length) / 2;
						midRight = (((this.selectedIndex + 1) + ps.length) % ps.length) / 2;
						adjLeft = (((this.selectedIndex - 3) + ps.length) % ps.length) / 2;
						adjRight = (((this.selectedIndex + 3) + ps.length) % ps.length) / 2;
						Point guessLeft = new Point(this.dragPoints[0].x + dx, this.dragPoints[0].y + dy);
						Point guessRight = new Point(this.dragPoints[2].x + dx, this.dragPoints[2].y + dy);
						clampPoint(guessLeft);
						clampPoint(guessRight);
						Point visibleLeft = points[midLeft];
						Point adjoinLeft = points[adjLeft];
						Point visibleRight = points[midRight];
						Point adjoinRight = points[adjRight];
						Edge dragEdge = new Edge(guessLeft, guessRight);
						Edge leftEdge = new Edge(visibleLeft, adjoinLeft);
						Edge rightEdge = new Edge(visibleRight, adjoinRight);
						// The moved edge is intersected with both neighbouring edges. If both
						// crossings come back, each corner goes to its crossing, which keeps it on
						// its neighbouring edge; otherwise both corners are just translated by the
						// delta.
						float[] leftIntersect = a.b.i.a.Helpers.crossingWithin(dragEdge, leftEdge, 9999, 9999);
						float[] rightIntersect = a.b.i.a.Helpers.crossingWithin(dragEdge, rightEdge, 9999, 9999);
						if (leftIntersect == null || rightIntersect == null) {
							visibleLeft.x = guessLeft.x;
							visibleLeft.y = guessLeft.y;
							visibleRight.x = guessRight.x;
							visibleRight.y = guessRight.y;
						} else {
							visibleLeft.x = leftIntersect[0];
							visibleLeft.y = leftIntersect[1];
							visibleRight.x = rightIntersect[0];
							visibleRight.y = rightIntersect[1];
						}
						clampPoint(points[midLeft]);
						clampPoint(points[midRight]);
					}
				} else {
					// Corner drag: index / 2 selects the corner, which takes the clamped
					// snapshot-plus-delta position.
					int i = this.selectedIndex / 2;
					points[i].x = this.tmpPoint[0];
					points[i].y = this.tmpPoint[1];
				}
				dirty = true;
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				Angles.isDisabled();
			}

			if (dirty) {
				invalidate();
				// Marks the magnifier as due for a new sample on the next draw.
				getMagnifier().ready = true;
			}
		}
		return true;
	}

	public float clamp(float value, float min, float max) {
		if (value < min) {
			return min;
		}
		return value > max ? max : value;
	}

	/**
	 * Draws a reticle: four arms from 6 to 12 dp and four 50-degree arcs at radius 8 dp, centred
	 * on the diagonals (20 + 25 = 45 degrees and so on), leaving gaps where the arms pass.
	 */
	public void drawTarget(float x, float y, Canvas canvas) {
		float armStart = 6.0f * this.metrics.density;
		float arcRadius = 8.0f * this.metrics.density;
		float armEnd = 12.0f * this.metrics.density;
		this.arcRect.set(x - arcRadius, y - arcRadius, x + arcRadius, y + arcRadius);

		canvas.drawLine(x - armEnd, y, x - armStart, y, this.guideStrokePaint);
		canvas.drawLine(armStart + x, y, armEnd + x, y, this.guideStrokePaint);
		canvas.drawLine(x, y - armEnd, x, y - armStart, this.guideStrokePaint);
		canvas.drawLine(x, armEnd + y, x, armStart + y, this.guideStrokePaint);
		canvas.drawArc(this.arcRect, 20f, 50f, false, this.guideStrokePaint);
		canvas.drawArc(this.arcRect, 110f, 50f, false, this.guideStrokePaint);
		canvas.drawArc(this.arcRect, 200f, 50f, false, this.guideStrokePaint);
		canvas.drawArc(this.arcRect, 290f, 50f, false, this.guideStrokePaint);
	}

	/**
	 * Only mode 1 checks the box; every other value unchecks it. INVISIBLE hides the buttons but
	 * keeps their space in the bar.
	 */
	public void setEdgeMode(int edgeMode) {
		this.cycleCheckBox.setChecked(edgeMode == 1);
		if (this.cycleCheckBox.isChecked()) {
			this.expandButton.setVisibility(View.VISIBLE);
			this.collapseButton.setVisibility(View.VISIBLE);
		} else {
			this.expandButton.setVisibility(View.INVISIBLE);
			this.collapseButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Linear interpolation: ratio 0 gives A and 1 gives B, e.g. A(0,0), B(30,60) at 0.33 gives
	 * (9.9, 19.8).
	 */
	public static Point interpolate(Point pointA, Point pointB, float ratio) {
		Point outPoint = new Point(0f, 0f);
		outPoint.x = pointA.x + ((pointB.x - pointA.x) * ratio);
		outPoint.y = pointA.y + ((pointB.y - pointA.y) * ratio);
		return outPoint;
	}

	/**
	 * Clamps the Point in place through the same bounds as clampToBounds.
	 */
	public void clampPoint(Point point) {
		float xy[] = { point.x, point.y };
		clampToBounds(xy);
		point.x = xy[0];
		point.y = xy[1];
	}

	/**
	 * Before layout there are no bounds, so the point is forced to (0,0). Afterwards x is kept
	 * within dstPoints[0]..[2] and y within dstPoints[1]..[5].
	 */
	public void clampToBounds(float[] xy) {
		if (this.dstPoints == null) {
			xy[0] = 0.0f;
			xy[1] = 0.0f;
			return;
		}
		xy[0] = Math.max(xy[0], this.dstPoints[0]);
		xy[0] = Math.min(xy[0], this.dstPoints[2]);
		xy[1] = Math.max(xy[1], this.dstPoints[1]);
		xy[1] = Math.min(xy[1], this.dstPoints[5]);
	}

	/**
	 * Even slots hold the same Point objects as points, so moving them moves the corners. Odd
	 * slots hold midpoints of their neighbours, with slot 7 between corner 3 and corner 0.
	 */
	public Point[] getAllPoints() {
		int i;
		Point[] allPoints = new Point[(points.length * 2)];
		for (i = 0; i < points.length; i++) {
			allPoints[i * 2] = points[i];
		}
		for (i = 1; i < allPoints.length; i += 2) {
			allPoints[i] = Point.midpoint(allPoints[i - 1], allPoints[(i + 1) % allPoints.length]);
		}
		return allPoints;
	}

	/**
	 * Created on first use, so computeLayout and onDraw can reach it before any other setup.
	 */
	public Magnifier getMagnifier() {
		if (this.magnifier == null) {
			this.magnifier = new Magnifier();
		}
		return this.magnifier;
	}

	/**
	 * State 2 keeps onDraw from running computeLayout a second time; if layout fails, the state
	 * stays 2 and nothing is drawn.
	 */
	public void refresh() {
		this.drawState = 2;
		computeLayout();
		invalidate();
	}

	/**
	 * i becomes the count of leading non-null corners: the index of the first null, or 4 when
	 * there is none. Only that prefix is averaged and sorted.
	 */
	public void sortByAngle() {
		int i = -1;
		for (int j = 0; j < points.length; j++) {
			if (i == -1 && points[j] == null) {
				i = j;
			} else if (i == -1 && j == points.length - 1) {
				i = j + 1;
			}
		}
		if (i != -1) {
			float meanx = 0.0f;
			float meany = 0.0f;
			for (int j = 0; j < i; j++) {
				meanx += points[j].x;
				meany += points[j].y;
			}

			meanx /= i;
			meany /= i;
			final float meanX = meanx;
			final float meanY = meany;

			Arrays.sort(points, 0, i, new Comparator<Object>() {
				@Override
				public int compare(Object objectA, Object objectB) {
					// The arguments are swapped, so the order is the reverse of what
					// compareByAngle gives for (A, B).
					return ((Point) objectB).compareByAngle((Point) objectA, meanX, meanY);
				}
			});
		}
	}

	/**
	 * Inner class that reads the outer view's bitmaps, sizes and matrices; its pixels buffer is
	 * sized by computeLayout.
	 */
	public class Magnifier {
		public int [] pixels;
		public boolean ready;
		public long lastUpdate;

		public Magnifier(){
			lastUpdate = 0;
			pixels = null;
		}

		/**
		 * Maps the view point into bitmap pixels and centres a sample window on it, shifted to
		 * stay inside the bitmap. The pre-translate undoes that shift so the touched pixel still
		 * lands at the centre. Example: touch at bitmap x 30 with a 160 px sample gives sourceX
		 * -50, trueSourceX 0 and a shift of +50, moving x 30 to 80, the centre.
		 */
		public void updateMagnifier(float x, float y) {
			lastUpdate = System.currentTimeMillis();
			// Cleared first, so isStale stays false until the next touch sets ready again, even if
			// the copy below fails.
			ready = false;
			float[] xy = {x, y};
			inverseMatrix.mapPoints(xy);
			xy[0] = clamp(xy[0], 0.0f, bitmapWidth - 1.0f);
			xy[1] = clamp(xy[1], 0.0f, bitmapHeight - 1.0f);
			int sourceX = ((int) xy[0]) - (sampleWidth / 2);
			int sourceY = ((int) xy[1]) - (sampleHeight / 2);
			int trueSourceX = (int) clamp(sourceX, 0.0f, bitmapWidth - sampleWidth);
			int trueSourceY = (int) clamp(sourceY, 0.0f, bitmapHeight - sampleHeight);
			try {
				fragment.getScanBitmap().getPixels(pixels, 0, sampleWidth, trueSourceX, trueSourceY,
						sampleWidth, sampleHeight);
				magnifierBitmap.setPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
			} catch (Throwable th) {
				return;
			}
			magnifierMatrix.setRotate(rotation, sampleWidth / 2, sampleHeight / 2);
			magnifierMatrix.preTranslate(trueSourceX - sourceX, trueSourceY - sourceY);
		}

		/**
		 * True only when a touch has requested a sample and more than 20 ms have passed since the
		 * last one.
		 */
		public boolean isStale() {
			long time = System.currentTimeMillis();
			return ready && time - lastUpdate > 20;
		}
	}
}
