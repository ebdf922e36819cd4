/*
 * Shows a crop preview over a scanned image and hands the chosen corners to the next step.
 * onCreate copies the arguments into settings, adds the stored edge mode and looks up the image
 * record; onCreateView inflates rootLayout and registers layoutListener, which onStart arms. The
 * first layout after arming posts layoutWaiter, which polls until the looper fragment's cached
 * bitmap exists, then computes corners and shows the preview. confirmEdges writes the preview's
 * corners into capturePoints and sends them with settings to the parent activity; onStop saves the
 * edge mode back to preferences.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.geometry.GeometryUtils;

import com.teltator.android.droidscanbase.TabButton;

import java.util.Arrays;

public class SelectFragment extends Fragment {
	/**
	 * Used only to re-post layoutWaiter while the bitmap or layout is not ready.
	 */
	public final Handler handler = new Handler();
	public FrameLayout rootLayout;
	public ScanLooperFragment bitmapCache;
	public Angles.ImageInfo scanRecord;

	public Point[] corners;
	/**
	 * Four corners as x,y pairs, filled by fillRotatedCorners, overwritten by confirmEdges, then
	 * sent on by steps 1 and 2.
	 */
	public final float[] capturePoints = new float[8];
	public CharSequence exitMessage;
	public ScanDatabase droidDB = null;
	public TabButton edgesButton;
	public TabButton colorsButton;
	public Bundle settings;
	public Angles.PathConfig scanSettings;
	public boolean capturePointsFilled; // false until fillRotatedCorners() has filled capturePoints.

	public ColorSegmenter segmenter;

	/*
	 * Computes the corners: the whole image (mode 0) or the detected edges (mode 1). Mode -1 uses the stored edge
	 * mode, or the whole image when selection is skipped.
	 */
	public void updateCorners(int edgeMode) {

		// The last pixel index, so a bitmap 1000 wide gives right = 999; getScanBitmap must not be
		// null here.
		int right = getScanBitmap().getWidth() - 1;
		int bottom = getScanBitmap().getHeight() - 1;
		// With -1 and skipSelect set the whole image wins even when the stored mode is 1.
		edgeMode = (edgeMode == -1 && settings.getBoolean("skipSelect") ? 0
						: (edgeMode == -1 ? getEdgeMode() : edgeMode));

		// Any mode other than 0 or 1 keeps the corners from the previous call.
		if (edgeMode == 0) {
			corners = new Point[] { new Point(0, 0), new Point(right, 0), new Point(right, bottom),
							new Point(0, bottom) };

		} else if (edgeMode == 1) {

			// Created on first detection and reused by later ones.
			if (segmenter == null) {
				segmenter = new ColorSegmenter();
			}

			final int SEGMENT_SIZE = 284;
			corners = ColorSegmenter.segmentImage(segmenter, getScanBitmap(), SEGMENT_SIZE, true).toArray(new Point[0]);
		}
		Point center = GeometryUtils.computeCentroid(corners);
		// Sorting around the centroid puts the corners top-left first and clockwise on screen, the
		// order the enhance step and the conversion map; segmentImage returns them bottom-left first.
		Arrays.sort(corners, new AngleComparator(center));

		// Only the first computation after the flag is cleared fills capturePoints;
		// restartSelection clears it.
		if (!capturePointsFilled) {
			capturePointsFilled = true;
			fillRotatedCorners(corners, capturePoints, scanRecord.orientation);
		}
	}

	/**
	 * Step 0 shows or builds the preview; 1 and 2 send settings and capturePoints to the parent as
	 * result 901, with 2 also setting the shortcut flag; other values do nothing.
	 */
	public void openStep(int action) {
		Intent enhancer = new Intent();
		enhancer.setAction("com.teltator.android.solveto.enhance");

		switch (action) {
			case 0:
				// An existing preview, possibly hidden by onConfigurationChanged, is refreshed and
				// shown again instead of being rebuilt.
				CropView preview = findPreview();
				if (preview != null) {
					preview.refresh();
					preview.setVisibility(View.VISIBLE);
				} else {
					preview = new CropView(this, scanRecord.orientation, scanSettings, rootLayout);
					edgesButton = (TabButton) preview.previewFlow
									.findViewById(ViewIds.action_custom_preview_flow_edges);
					colorsButton = (TabButton) preview.previewFlow
									.findViewById(ViewIds.action_custom_preview_flow_colors);

					// Set up "listener" actions
					colorsButton.setOnClickListener(tabClickListener);

					edgesButton.setChecked(true);
					colorsButton.setChecked(false);

					getFragmentParent().requestActionBar(preview.previewFlow);
				}
				// With the shortcut argument set, each display of the preview goes straight on to
				// step 2 without waiting for the user.
				if (getArguments() != null
								&& getArguments().getBoolean("com.teltator.android.solveto.shortcut", false)) {
					openStep(2); // "auto" advance from select to enhance.
				}
				return;
			case 1:
				enhancer.putExtras(settings);
				// Step 1 adds no shortcut flag itself, but putExtras still carries one that the
				// arguments already held.
				enhancer.putExtra("com.teltator.android.solveto.capturePoints", capturePoints);
				getFragmentParent().onFragmentResult(901, 0, enhancer);
				return;
			case 2:
				enhancer.putExtras(settings);
				enhancer.putExtra("com.teltator.android.solveto.capturePoints", capturePoints);
				enhancer.putExtra("com.teltator.android.solveto.shortcut", true);
				getFragmentParent().onFragmentResult(901, 0, enhancer);
				return;
			default:
				return;
		}
	}

	/**
	 * Without a preview nothing happens. Otherwise the preview's points are sorted by angle first,
	 * so their order matches the corner order, then mapped through CropView's static inverseMatrix
	 * into the capturePoints of the preview's fragment before step 1 sends them.
	 */
	public void confirmEdges() {
		CropView preview = findPreview();
		if (preview == null) {
			return;
		}

		preview.sortByAngle();
		CropView.inverseMatrix
						.mapPoints(preview.fragment.capturePoints, Point.toFloatArray(CropView.points));

		openStep(1);
	}

	/**
	 * Switches the mode: passing 1 recomputes with the whole image (mode 0), any other value runs
	 * detection (mode 1); clearing the flag lets the new corners refill capturePoints.
	 */
	public void restartSelection(int edgeMode) {
		capturePointsFilled = false;
		updateCorners(edgeMode != 1 ? 1 : 0);
		CropView preview = findPreview();
		if (preview != null) {
			preview.refresh();
		}
	}

	public final View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TabButton button = (TabButton) view;

			if (button == colorsButton) {
				colorsButton.setChecked(true);
				edgesButton.setChecked(false);
				confirmEdges();
			}
		}
	};

	/* Lifecycle Principals */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scanSettings = Angles.initPaths(getActivity());
		Angles.hasActivityFor((Context) getActivity(), "com.teltator.android.solveto.VIEW_SCAN");

		// The bitmap cache is another fragment found by the tag "looper"; while it is absent
		// getScanBitmap returns null and layoutWaiter keeps polling.
		bitmapCache = (ScanLooperFragment) getFragmentManager().findFragmentByTag("looper");

		setHasOptionsMenu(true);

		settings = new Bundle();
		settings.putAll(getArguments());
		// A stored "AUTO" maps to mode 1 and anything else to 0; onStop writes the mode back the
		// reverse way.
		settings.putInt("com.teltator.android.solveto.edgeMode",
						PreferenceManager.getDefaultSharedPreferences(getActivity())
										.getString("edgeMode", "AUTO").equals("AUTO") ? 1 : 0);
		String jpegURI = settings.getString("com.teltator.android.solveto.JPEG");
		// A missing or empty image string falls back to the latest image record.
		Uri imageURI = (jpegURI == null || jpegURI.equals("") ? null : Uri.parse(jpegURI));

		scanRecord = (imageURI == null ? Angles.getLatestImageInfo(getActivity(), getDroidDB())
						: (Angles.getImageInfo(imageURI, getActivity(), getDroidDB())));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (droidDB != null) {
			droidDB.close();
		}

		Angles.doNothing();
		CropView preview = findPreview();
		if (preview != null) {
			// Each bitmap is recycled and its field nulled, so nothing here reaches a recycled
			// bitmap through the preview.
			preview.drawState = 2;
			if (preview.fullBitmap != null) {
				preview.fullBitmap.recycle();
				preview.fullBitmap = null;
			}
			if (preview.magnifierBitmap != null) {
				preview.magnifierBitmap.recycle();
				preview.magnifierBitmap = null;
			}
			if (preview.magnifierSource != null) {
				preview.magnifierSource.recycle();
				preview.magnifierSource = null;
			}
			preview.getMagnifier().pixels = null;
		}
		System.gc();
	}

	public final Runnable layoutWaiter = new Runnable() {
		@Override
		public void run() {

			// fragments can deactivate before this code runs.
			if (getActivity() == null) {
				return;
			}

			// Polls every 50 ms until both the cached bitmap and the root layout exist.
			if (getScanBitmap() == null || rootLayout == null) {
				// not ready yet, try again shortly
				handler.postDelayed(layoutWaiter, 50);
			} else {
				if (getScanBitmap() == null) {
					exitMessage = "Exiting because of a concurrency fault, please try again (789).";
					getFragmentParent().exitWithMessage(exitMessage.toString(), 0);
					return;
				}
				updateCorners(-1);
				openStep(0);
			}
		}
	};
	public final GlobalLayoutListener layoutListener = new GlobalLayoutListener();

	/**
	 * Global layout fires often; layoutPending lets only the first layout after arming post
	 * layoutWaiter, once. onCreateView disarms it; onStart and onConfigurationChanged arm it.
	 */
	public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		public boolean layoutPending = false;

		@Override
		public void onGlobalLayout() {
			if (layoutPending) {

				layoutPending = false;
				// A view not attached to a window has no handler, so that run is dropped while the
				// flag stays cleared.
				if (rootLayout != null && rootLayout.getHandler() != null) {
					rootLayout.getHandler().post(layoutWaiter);
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		layoutListener.layoutPending = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		getFragmentParent().showTitle("select fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sp.edit();
		// Saves the current mode for the next onCreate: 1 is stored as "AUTO", anything else as
		// "ENTIRE".
		editor.putString("edgeMode", (getEdgeMode() == 1 ? "AUTO" : "ENTIRE")).apply();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// fragments can deactivate before this code runs.
		if (getActivity() == null) {
			return;
		}

		scanSettings = Angles.initPaths(getActivity());

		/* hide current preview if it exists */
		View preview = findPreview();
		if (preview != null) {
			preview.setVisibility(View.INVISIBLE);
		}

		// Re-arms the listener so the next layout rebuilds the preview. capturePointsFilled stays set, so
		// capturePoints keeps its earlier values.
		layoutListener.layoutPending = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(ModeIds.select, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ViewIds.menu_select_next:
				confirmEdges();
				return true;
			default:
				return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (FrameLayout) inflater.inflate(LayoutIds.select, container, false);
		rootLayout.setSoundEffectsEnabled(true);
		layoutListener.layoutPending = false;
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		return rootLayout;
	}

	/* Utility Aliases */
	public Paint createPaint() {
		return new Paint();
	}

	public CropView findPreview() {
		ViewGroup containerView;
		// The preview is the first child of the seethrough container; rootLayout must already be
		// inflated, or the call throws NullPointerException.
		containerView = (ViewGroup) rootLayout.findViewById(ViewIds.seethrough);
		return (containerView.getChildCount() > 0 ? (CropView) containerView.getChildAt(0) : null);
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	public Bitmap getScanBitmap() {
		// Null when there is no record, no file path or no cache; otherwise the cache's bitmap for
		// that path, which may still be null, as layoutWaiter allows.
		return (scanRecord == null || scanRecord.filePath == null || bitmapCache == null ? null
						: bitmapCache.getCachedBitmap(Uri.parse(scanRecord.filePath)));
	}

	/*
	 * Writes the corner coordinates as x/y pairs into pairs, shifted by the rotation in quarter turns. Every slot is
	 * -1 when this fails.
	 */
	public static void fillRotatedCorners(Point[] points, float[] pairs, int rotation) {
		int start = 0;
		for (start = 0; start < pairs.length; start++) {
			pairs[start] = -1;
		}

		try {
			// Rotation 90 with four points gives offset 1, so point 0 lands in pairs[2..3] and
			// point 3 wraps to pairs[0..1]; 270 and -270 both give 3. An empty or null point
			// array, or pairs shorter than two slots per point, throws into the catch.
			int offset = rotation / 90;
			offset *= (offset < 0 ? -1 : 1);
			start = offset % points.length;
			start = start < 0 ? start * -1 : start;
			for (int i = start; i < start + points.length; i++) {
				int index = ((i % points.length) * 2);
				pairs[index] = points[i - start].x;
				pairs[index + 1] = points[i - start].y;
			}
		} catch (Exception e) {
			for (start = 0; start < pairs.length; start++) {
				pairs[start] = -1;
			}
		}
	}

	public int getEdgeMode() {
		return settings.getInt("com.teltator.android.solveto.edgeMode");
	}

	/**
	 * Opened lazily on first use and closed in onDestroy.
	 */
	public ScanDatabase getDroidDB() {
		if (droidDB == null) {
			droidDB = new ScanDatabase(getActivity());
		}
		return droidDB;
	}

	/**
	 * Without an activity a NoOpCallbacks is returned, so callers need no null check; an attached
	 * activity must implement ToolbarCallback or the cast throws.
	 */
	public ToolbarCallback getFragmentParent() {
		ToolbarCallback activity;
		if (getActivity() == null) {
			activity = new NoOpCallbacks();
		} else {
			activity = ((ToolbarCallback) getActivity());
		}
		return activity;
	}
}
