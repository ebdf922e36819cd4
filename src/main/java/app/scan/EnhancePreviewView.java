/*
 * Shows a live preview of the captured page region and the overlay controls that shape it. The
 * capture corners are warped into a bitmap, which is drawn through a matrix that stretches it to
 * the chosen paper ratio and rotates it, with animated turns. Widget listeners call
 * OptionsPanel.refresh, which runs updateTransform and then invalidate. onDraw builds the bitmap
 * on the first draw, once the view size is known. The animation thread posts its matrix changes to
 * the UI handler, so updateTransform, the animation frames and onDraw all touch transformMatrix,
 * displayMatrix, path and rotationState on the UI thread.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A full-size view that only draws; its controls live in the overlay layout found through the
 * frame passed to the constructor.
 */
public class EnhancePreviewView extends View {
	public final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	public Bitmap previewBitmap;
	public final Paint greenPaint;
	public final Paint orangePaint;
	public final Paint greyPaint;
	/**
	 * While the state is 2, onDraw draws nothing.
	 */
	public int state;                // 0 - uninit, 1 - ready, 2 - error
	public Matrix bitmapMatrix, transformMatrix;
	/**
	 * The four bitmap corners as x,y pairs, clockwise from top-left; buildClipPath maps them into
	 * the outline path.
	 */
	public float[] points;
	/**
	 * Scratch output for buildClipPath, allocated once with the length of points.
	 */
	public float[] mapped;
	public final EnhanceFragment host;
	/**
	 * offsetX and offsetY centre the bitmap in the view and are added after rotation, both in
	 * displayMatrix and in each animation frame.
	 */
	public float bitmapWidth, bitmapHeight, offsetX, offsetY;
	public LinearLayout overlayLayout = null, toolsLayout = null, previewFlow = null;
	public ViewGroup optionsContainer;
	public ImageButton dialogButton;
	public final ToolPanel toolPanel = new ToolPanel();
	public final OptionsPanel optionsPanel = new OptionsPanel();
	public final Path path = new Path();
	public final Matrix displayMatrix = new Matrix();
	public final Handler uiHandler = new Handler();
	/**
	 * Either 0 or 90, set by updateTransform.
	 */
	public int extraRotation;
	/**
	 * Order matters: setupListeners needs overlayLayout, and applyState needs the spinner, check
	 * boxes and imageSize assigned first.
	 */
	public EnhancePreviewView(EnhanceFragment hostContext, int orientation, Angles.PathConfig paths, FrameLayout seeThroughFrame) {
		super(hostContext.getActivity());
		host = hostContext;
		LayoutInflater inflater = LayoutInflater.from(host.getActivity());
		setFocusableInTouchMode(true);
		setSoundEffectsEnabled(true);
		this.greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		// Stroke widths are density-scaled, so on a density-3 screen this stroke is 6 pixels wide.
		greenPaint.setStrokeWidth(2 * paths.density);
		greenPaint.setStyle(Paint.Style.STROKE);
		this.orangePaint = new Paint();
		orangePaint.setColor(Color.argb(255, 255, 160, 0));
		orangePaint.setStrokeWidth(3 * paths.density);
		orangePaint.setStyle(Paint.Style.STROKE);
		this.greyPaint = new Paint();
		greyPaint.setColor(Color.argb(96, 255, 255, 255));
		greyPaint.setStrokeWidth(0.0f);
		greyPaint.setStyle(Paint.Style.FILL);
		this.setLayoutParams(layoutParams);
		overlayLayout = (LinearLayout) seeThroughFrame.findViewById(ViewIds.overlay);
		FrameLayout seeThrough = (FrameLayout) seeThroughFrame.findViewById(ViewIds.seethrough);
		// Clearing first makes a new preview replace an old one instead of stacking on it.
		seeThrough.removeAllViews();
		seeThrough.addView(this);
		toolsLayout = (LinearLayout) overlayLayout.findViewById(ViewIds.action_custom_enhance_tools);
		previewFlow = (LinearLayout) inflater.inflate(LayoutIds.action_custom_preview_flow, null);
		dialogButton = (ImageButton) toolsLayout.findViewById(ViewIds.actionbar_enhance_tools_tools);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg) {
				host.showDialog(104, null);
			}
		});
		optionsContainer = (LinearLayout) overlayLayout.findViewById(ViewIds.action_custom_enhance_extra);
		toolPanel.setupListeners();
		optionsPanel.selectedIndex = optionsPanel.defaultIndex = 0;
		// applyState uses imageSize for the single unsnapped region, and updateTransform uses it
		// to tell the source orientation.
		optionsPanel.imageSize = PaperSize.toDimensions(host.getCapturePoints());
		String[] regionNames = new String[PaperSize.NAME_IDS.length];
		for (int i = 0; i < regionNames.length; i++)
			regionNames[i] = PaperSize.getLocalizedName(getContext(), i);
		optionsPanel.spinner = (Spinner) optionsContainer.findViewById(ViewIds.action_custom_enhance_spinner);
		optionsPanel.snapCheckBox = (CheckBox) optionsContainer.findViewById(ViewIds.action_custom_enhance_snap);
		optionsPanel.lockCheckBox = (CheckBox) optionsContainer.findViewById(ViewIds.action_custom_enhance_freerotate);
		optionsPanel.snapCheckBox.setChecked(host.getBooleanSetting("snapToSize", false));
		optionsPanel.snapCheckBox.setOnCheckedChangeListener(new SnapToSizeListener(optionsPanel));
		// Snapping is offered only in edge mode 1; applyState also ignores the stored snap flag in
		// other modes.
		optionsPanel.snapCheckBox.setEnabled(host.getEdgeMode() == 1);
		optionsPanel.lockCheckBox.setChecked(host.getBooleanSetting("lockLayout", true));
		optionsPanel.lockCheckBox.setOnCheckedChangeListener(new LockLayoutListener(optionsPanel));
		host.manualRotation = 0;
		for (int b : optionsPanel.rotateButtonIds)
			optionsContainer.findViewById(b).setOnClickListener(optionsPanel.rotateListener);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(host.getActivity(), android.R.layout.simple_spinner_item,
				regionNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsPanel.spinner.setAdapter(adapter);
		optionsPanel.spinner.setOnItemSelectedListener(optionsPanel.spinnerListener);
		// Fills regions and calls refresh; updateTransform returns early here because
		// previewBitmap is still null.
		optionsPanel.applyState();
		transformMatrix = new Matrix();
		// State 0 defers bitmap creation to the first onDraw, when getWidth and getHeight are
		// known.
		state = 0;
	}
	/**
	 * Example: in a 1080x1920 view, 0.75 of the shorter side is 810. A ratio of 0.75 gives 810
	 * high and 607.5 wide, which createBitmap truncates to 607. A ratio of 1.5 gives 810 wide and
	 * 540 high.
	 */
	public void rebuildBitmap() {
		float width = getWidth(), height = getHeight();
		this.bitmapMatrix = new Matrix();
		float aspect = optionsPanel.regions[optionsPanel.defaultIndex].getRatio();
		float bitmapWidth = (int) (0.75f * (width < height ? width : height));
		float bitmapHeight;
		if (aspect < 1) {
			bitmapHeight = bitmapWidth;
			bitmapWidth = bitmapHeight * aspect;
		} else
			bitmapHeight = bitmapWidth / aspect;
		points = new float[] {0, 0, bitmapWidth, 0, bitmapWidth, bitmapHeight, 0, bitmapHeight};
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		// The old bitmap is recycled before allocating so both never need memory at once.
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		System.gc();
		try {
			previewBitmap = Bitmap.createBitmap((int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.RGB_565);
		} catch (Throwable e) {
			if (previewBitmap != null) {
				previewBitmap.recycle();
				previewBitmap = null;
			}
			System.gc();
		}
		if (previewBitmap == null) {
			state = 2;
			host.title = "Exiting because of a low memory condition (005).";
			host.getFragmentParent().exitWithMessage(host.title.toString(), 0);
		} else {
			// The n-th capture point lands on the n-th corner in points, so the capture corners
			// must use the same top-left, top-right, bottom-right, bottom-left order; the count
			// passed is the array length halved.
			bitmapMatrix.setPolyToPoly(host.getCapturePoints(), 0, points, 0, host.getCapturePoints().length >> 1);
			if (previewBitmap != null) {
				Canvas canvas = new Canvas(previewBitmap);
				// Drawing the source through this matrix warps just the captured quadrilateral
				// onto the whole bitmap.
				canvas.drawBitmap(host.getSourceBitmap(), bitmapMatrix, null);
				invalidate();
			}
			// Called after creation because updateTransform returns early without a bitmap.
			updateTransform();
			state = 1;
		}
	}
	/**
	 * Scales x by small and y by its inverse, so the area stays the same while the ratio becomes
	 * aspect times small squared, which equals the region ratio. Example: aspect 0.75 and region
	 * 0.707 give 0.943, whose root 0.971 scales x, and 1.030 scales y. Outside edge mode 1, small
	 * stays 1.
	 */
	public void updateTransform() {
		float cx, cy;
		if (transformMatrix == null)
			transformMatrix = new Matrix();
		// Keeps the call safe before rebuildBitmap, when the constructor's applyState refreshes.
		if (previewBitmap == null || previewBitmap.getWidth() == 0)
			return;
		cx = 0.5f * previewBitmap.getWidth();
		cy = 0.5f * previewBitmap.getHeight();
		offsetX = 0.5f * (getWidth() - previewBitmap.getWidth());
		offsetY = 0.5f * (getHeight() - previewBitmap.getHeight());
		float small = 1;
		float aspect = bitmapWidth / bitmapHeight;
		float regionAspect = optionsPanel.currentRegion().getRatio();
		boolean sourceIsPortrait = optionsPanel.imageSize[0] / optionsPanel.imageSize[1] < 1.0f;
		boolean aspectIsPortrait = (regionAspect <= 1.0f);
		extraRotation = 0;
		if (host.getEdgeMode() == 1 && sourceIsPortrait != aspectIsPortrait) {
			// With the orientations crossed, the bitmap ratio and the region ratio multiply
			// instead of divide. For example, aspect 0.75 and regionAspect 1.5 give small = 1 / 1.125 ≈
			// 0.889 before the square root.
			small = 1.0f / aspect / regionAspect;
			extraRotation = host.getBooleanSetting("lockLayout", true) ? 0 : 90;
		} else if (host.getEdgeMode() == 1)
			small = regionAspect / aspect;
		RotationState s = rotationState;
		if (s.previousMatrix == null)
			s.previousMatrix = new Matrix();
		// A copy of the old transform, without the centring offset, is the starting point of any
		// animation.
		s.previousMatrix.set(transformMatrix);
		// The total rotation in degrees: the manual turn plus the 0 or 90 degree layout turn.
		float rotation = (host.manualRotation + extraRotation);
		small = (float) Math.sqrt(small);
		float large = 1 / small;
		transformMatrix.reset();
		transformMatrix.setScale(small, large, cx, cy);
		transformMatrix.postRotate(rotation, cx, cy);
		this.displayMatrix.set(transformMatrix);
		this.displayMatrix.postTranslate(offsetX, offsetY);
		buildClipPath(this.displayMatrix);
		// An animation starts only when the normalized angle changes and none is running. During a
		// running animation, the new displayMatrix shows once resetTask clears animMatrix.
		// targetAngle receives the old angle and currentAngle the new one.
		if ((s.normalizeAngle((int) rotation) != s.normalizeAngle((int) s.currentAngle)) && (s.animMatrix == null)) {
			s.targetAngle = s.normalizeAngle((int) s.currentAngle);
			s.currentAngle = s.normalizeAngle((int) rotation);
			if (s.targetAngle != -1.0f) {
				// unwrap the angles so the animation turns the short way across 0/360
				if ((s.targetAngle == 0) && (s.currentAngle == 270))
					s.targetAngle = 360;
				else if (((s.targetAngle == 270) && (s.currentAngle == 0)) || ((s.targetAngle == 180) && (s.currentAngle == 0)))
					s.currentAngle = 360;
				else if ((s.targetAngle == 270) && (s.currentAngle == 90))
					s.currentAngle = 450;
				// Frames turn from targetAngle toward currentAngle. For example, old 0 and new 270
				// become 360 to 270, a 90-degree turn backward rather than 270 forward.
				s.animMatrix = interpolateMatrix(s.targetAngle, s.currentAngle, s.previousMatrix, null, 0);
				buildClipPath(s.animMatrix);
				new AnimationThread().start();
			}
		}
	}
	/**
	 * In colour mode 1 the outline path is filled with the tint paint under the bitmap. While an
	 * animation runs, its frame matrix replaces displayMatrix.
	 */
	@Override public void onDraw(Canvas canvas) {
		if (state == 0)
			rebuildBitmap();
		final ColorSegmenter.ChannelFilter f = host.enhancer;
		if (state == 1) {
			if (previewBitmap == null || previewBitmap.isRecycled())
				return;
			if (transformMatrix == null)
				return;
			if (f.colorMode == 1)
				canvas.drawPath(path, f.tintPaint);
			boolean useAnimMatrix = (rotationState.animMatrix != null);
			canvas.drawBitmap(previewBitmap, useAnimMatrix ? rotationState.animMatrix : displayMatrix, f.paint);
			Angles.doNothing();
		}
	}
	/**
	 * currentAngle starts at 0, so the first updateTransform with no rotation starts no animation.
	 */
	public class RotationState {
		public Matrix previousMatrix, animMatrix;
		public float currentAngle, targetAngle;
		/**
		 * Folds any angle into 0..359, for example -90 to 270 and 450 to 90.
		 */
		public int normalizeAngle(int angle) {
			while (angle < 0)
				angle += 360;
			return angle % 360;
		}
	}
	public final RotationState rotationState = new RotationState();
	/**
	 * When result is given it is overwritten, so each frame reuses animMatrix. The turn is about
	 * the bitmap centre before the offset is added, because fromMatrix carries no offset.
	 */
	public Matrix interpolateMatrix(float fromAngle, float toAngle, Matrix fromMatrix, Matrix result, int index) {
		if (result == null)
			result = new Matrix();
		int width = previewBitmap.getWidth(), height = previewBitmap.getHeight();
		result.set(fromMatrix);
		// index / 10 is the fraction of the turn. The thread passes 1..9, so frames cover
		// 10%..90%, and resetTask then switches to the final displayMatrix. For example, 0 to 90 at
		// index 3 rotates 27 degrees.
		result.postRotate((toAngle - fromAngle) * index / 10.0f, width / 2, height / 2);
		result.postTranslate(offsetX, offsetY);
		return result;
	}
	/**
	 * Nine frames 20 ms apart, roughly 180 ms in all, followed by resetTask. The thread itself
	 * only sleeps and posts.
	 */
	public class AnimationThread extends Thread {
		public int i;
		public final Runnable invalidateTask = new Runnable() {
			@Override public void run() {
				invalidate();
			}
		};
		public final Runnable updateTask = new Runnable() {
			@Override public void run() {
				// Reads i when the task runs on the UI thread, not when it was posted.
				interpolateMatrix(rotationState.targetAngle, rotationState.currentAngle, rotationState.previousMatrix, rotationState.animMatrix, i);
				buildClipPath(rotationState.animMatrix);
			}
		};
		public final Runnable resetTask = new Runnable() {
			@Override public void run() {
				// Clearing animMatrix switches onDraw back to displayMatrix and lets
				// updateTransform start another animation.
				rotationState.animMatrix = null;
				buildClipPath(displayMatrix);
			}
		};
		@Override public void run() {
			super.run();
			for (i = 1; i < 10; i++) {
				uiHandler.post(updateTask);
				uiHandler.post(invalidateTask);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
			uiHandler.post(resetTask);
			uiHandler.post(invalidateTask);
		}
	}
	/**
	 * Needs points from rebuildBitmap. The closed quadrilateral follows whichever matrix is on
	 * screen and is used by onDraw's tint fill.
	 */
	public void buildClipPath(Matrix m) {
		if (mapped == null)
			mapped = new float[points.length];
		m.mapPoints(mapped, points);
		path.reset();
		for (int i = 0; i < mapped.length; i += 2) {
			if (i == 0)
				path.moveTo(mapped[i], mapped[i + 1]);
			else
				path.lineTo(mapped[i], mapped[i + 1]);
		}
		path.close();
	}
	/**
	 * rebuildBitmap sizes the bitmap from regions[defaultIndex], while updateTransform shapes it
	 * to regions[selectedIndex].
	 */
	public class OptionsPanel {
		public final EnhancePreviewView outer = EnhancePreviewView.this;
		public Spinner spinner;
		public CheckBox snapCheckBox, lockCheckBox;
		public float[] imageSize;
		public int selectedIndex, defaultIndex;
		public final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> v, View view, int position, long id) {
				// Selections made before the bitmap exists are ignored, including any fired while
				// the constructor sets things up.
				if (previewBitmap != null) {
					OptionsPanel o = optionsPanel;
					o.selectedIndex = position;
					o.refresh();
				}
			}
			@Override public void onNothingSelected(AdapterView<?> p) {}
		};
		public final View.OnClickListener rotateListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				OptionsPanel o = optionsPanel;
				int angle = host.manualRotation;
				// The button's position in rotateButtonIds picks the action: 0 turns left, 1
				// resets, and any other position turns right.
				switch (o.rotateButtonIds.indexOf(v.getId())) {
				case 0:
					angle -= 90;
					break;
				case 1:
					angle = 0;
					break;
				default:
					angle += 90;
				}
				// Keeps the angle in 0..359: 0 minus 90 becomes 270, and 270 plus 90 becomes 0.
				angle = (angle + 360) % 360;
				host.manualRotation = angle;
				o.refresh();
			}
		};
		public final List<Integer> rotateButtonIds = Arrays.asList(ViewIds.actionbar_enhance_tools_rotate_left,
				ViewIds.actionbar_enhance_tools_rotate_zero, ViewIds.actionbar_enhance_tools_rotate_right);
		public PaperSize[] regions = null;
		public PaperSize currentRegion() {
			return regions[selectedIndex];
		}
		/**
		 * Rebuilds the region list from the current settings and selects the default entry.
		 */
		public void applyState() {
			boolean snapValue = host.getBooleanSetting("snapToSize", false) && host.getEdgeMode() == 1;
			boolean lockValue = host.getBooleanSetting("lockLayout", true);
			host.getEdgeMode();
			optionsContainer.setVisibility(View.VISIBLE);
			optionsContainer.findViewById(ViewIds.action_custom_enhance_options)
					.setVisibility(snapValue ? View.VISIBLE : View.GONE);
			// Without snapping, the only region is the capture's own size, so no reshaping
			// follows. With snapping, standard sizes are matched to the capture, allowing rotation
			// when the layout is unlocked.
			if (host.getEdgeMode() != 1 || !snapValue) {
				regions = new PaperSize[] {new PaperSize(imageSize[0], imageSize[1])};
				regions[0].selected = true;
			} else {
				regions = PaperSize.matchStandardSizes(host.getCapturePoints(), !lockValue);
			}
			// If several regions are flagged, the last one wins; if none is, defaultIndex keeps
			// its prior value.
			for (int i = 0; i < regions.length; i++)
				if (regions[i].selected)
					defaultIndex = i;
			if (snapValue)
				spinner.setSelection(selectedIndex = defaultIndex);
			else
				selectedIndex = 0;
			refresh();
		}
		public void refresh() {
			updateTransform();
			invalidate();
		}
	}
	public class ToolPanel {
		/**
		 * Maps a slider's string id to a factor from 0 to 2, where 1 is neutral. Progress maps as
		 * progress times 2 over 100, so 50 gives 1.0 and 75 gives 1.5.
		 */
		public Map<Integer, Float> values = new HashMap<Integer, Float>();
		public int mode;
		public final View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// A button's position in actionBarIcons is its mode index, and the mode's name is
				// saved as the colour mode setting.
				int index = FilterConstants.actionBarIcons.indexOf(arg0.getId());
				selectMode(index);
				host.settings.putString("com.teltator.android.solveto.colorMode", FilterConstants.modeNames[mode]);
			}
		};
		public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
				// Programmatic setProgress calls in selectMode are skipped here, so only user
				// drags push new parameters.
				if (fromuser) {
					ViewGroup vg = (ViewGroup) seekbar.getParent();
					// The slider's parent row gives its column, and slidersByMode maps the mode
					// and column to the value id it edits.
					int index = FilterConstants.sliderBarIds.indexOf(vg.getId());
					int cid = FilterConstants.slidersByMode[mode][index];
					values.put(cid, progress * 2.0f / 100.0f);
					float contrast = (values.get(StringIds.contrast)), brightness = (values.get(StringIds.brightness)), threshold = (values
							.get(StringIds.threshold));
					host.setEnhanceParams(mode, contrast, brightness, threshold);
					invalidate();
				}
			}
			@Override public void onStartTrackingTouch(SeekBar s) {}
			// Every slider value is saved when a drag ends, not during it.
			@Override public void onStopTrackingTouch(SeekBar s) {
				for (int c : FilterConstants.sliderIds)
					host.putFloatSetting(FilterConstants.sliderNameFor(c), values.get(c));
			}
		};
		/**
		 * Stored values default to 1.0. mode is set to -1 so the first selectMode is not taken as
		 * a repeat, which would reset the values.
		 */
		public void setupListeners() {
			for (int c : FilterConstants.sliderIds)
				values.put(c, host.getFloatSetting(FilterConstants.sliderNameFor(c), 1.0f));
			for (int cid : FilterConstants.actionBarIcons) {
				ToggleButton icon = (ToggleButton) overlayLayout.findViewById(cid);
				icon.setOnClickListener(buttonListener);
			}
			mode = -1;
			selectMode(FilterConstants.indexOfColorMode(host.getStringSetting("colorMode")));
			ImageButton lastIcon = (ImageButton) overlayLayout.findViewById(ViewIds.actionbar_enhance_tools_tune);
			lastIcon.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					toggleVisibility();
				}
			});
		}
		public void selectMode(int newMode) {
			// Choosing the active mode again resets its sliders to 1 and saves them; a -1 entry
			// marks an empty slot.
			if (newMode == mode) {
				for (int cid : FilterConstants.slidersByMode[newMode]) {
					if (cid == -1)
						continue;
					values.put(cid, 1.f);
					host.putFloatSetting(FilterConstants.sliderNameFor(cid), 1.f);
				}
			}
			mode = newMode;
			TextView tv = (TextView) overlayLayout.findViewById(ViewIds.actionbar_enhance_tools_header);
			tv.setText(FilterConstants.modeResIds[newMode]);
			for (int i = 0; i < FilterConstants.modeNames.length; i++) {
				int id = FilterConstants.actionBarIcons.get(i);
				ToggleButton icon = (ToggleButton) overlayLayout.findViewById(id);
				// Toggles any icon whose checked state differs from whether it is the new mode,
				// leaving only the new mode's button checked.
				if (i == newMode != icon.isChecked())
					icon.toggle();
			}
			final Float contrast = values.get(StringIds.contrast), brightness = values.get(StringIds.brightness), threshold = values
					.get(StringIds.threshold);
			host.setEnhanceParams(mode, contrast, brightness, threshold);
			for (int i = 0; i < FilterConstants.sliderBarIds.size(); i++) {
				int id = FilterConstants.slidersByMode[newMode][i];
				ViewGroup vg = (ViewGroup) overlayLayout.findViewById(FilterConstants.sliderBarIds.get(i));
				SeekBar slider = (SeekBar) vg.getChildAt(1);
				TextView label = (TextView) vg.getChildAt(0);
				if (id != -1) {
					label.setText(getResources().getString(id));
					label.setVisibility(View.VISIBLE);
					slider.setVisibility(View.VISIBLE);
					slider.setOnSeekBarChangeListener(seekListener);
					// The inverse of the seek mapping: a value of 1.0 shows as progress 50.
					slider.setProgress((int) (values.get(id) * 100 / 2.f));
				} else {
					label.setVisibility(View.INVISIBLE);
					slider.setVisibility(View.INVISIBLE);
				}
			}
			invalidate();
		}
		/**
		 * Shows or hides each slider row independently by flipping its current visibility.
		 */
		public void toggleVisibility() {
			for (int cid : FilterConstants.sliderBarIds) {
				ViewGroup vg = (ViewGroup) overlayLayout.findViewById(cid);
				int vis = vg.getVisibility();
				vg.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}
	}
}
