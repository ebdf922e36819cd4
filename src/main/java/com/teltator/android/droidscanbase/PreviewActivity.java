/*
 * Prepares an image for edge selection. When a fragment calls dismiss, loadImage picks the image
 * named by the intent or the latest one, and requestEdgeDetection computes a power-of-two sampling
 * from the image and screen sizes and posts a load request to the looper fragment's handler. The
 * reply returns through messenger to PreviewHandler, which exits or calls chooseFragment to show
 * SelectFragment, adding EnhanceFragment when edges are manual or selection is skipped. extras,
 * built in loadImage, is the shared state read by the later steps, so loadImage must run before a
 * reply is handled; onFragmentResult finishes with a cancelled or OK result.
 */
package com.teltator.android.droidscanbase;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.scan.Angles;
import app.scan.EnhanceFragment;
import app.scan.LayoutIds;
import app.scan.ScanDatabase;
import app.scan.ScanLooperFragment;
import app.scan.SelectFragment;
import app.scan.ToolbarCallback;
import app.scan.ViewIds;

import java.lang.ref.WeakReference;

public class PreviewActivity extends AppCompatActivity implements ToolbarCallback {

	public final FragmentManager fragmentManager = getSupportFragmentManager();
	public ScanDatabase database;
	public ScanLooperFragment looperFragment;
	public Messenger messenger;
	public Bundle extras;
	public Angles.ImageInfo imageSource;
	/**
	 * Screen area in pixels, raised to a floor before sampling is computed.
	 */
	public float targetPixels;
	public Angles.PathConfig screenMetrics;
	public PreviewHandler handler;
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Screen metrics are recomputed so that a rotation or size change affects the next
		// sampling choice.
		super.onConfigurationChanged(configuration);
		screenMetrics = Angles.initPaths(this);
		targetPixels = screenMetrics.screenHeight * screenMetrics.screenWidth;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_main);
		Toolbar myToolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
		setSupportActionBar(myToolbar);
		Angles.setActionBarOptions(this, 20);
		screenMetrics = Angles.initPaths(this);
		targetPixels = screenMetrics.screenHeight * screenMetrics.screenWidth;
		// init handler
		handler = new PreviewHandler(this);
		// create messenger used by service
		messenger = new Messenger(handler);
		// ConvertServiceRemote is only started here; this activity does not bind to it.
		startService(new Intent(this, ConvertServiceRemote.class));
		// initialize the looper fragment
		looperFragment = (ScanLooperFragment) fragmentManager.findFragmentByTag("looper");
		// On recreation the existing looper fragment is reused instead of adding a second one.
		if (looperFragment == null) {
			looperFragment = new ScanLooperFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(looperFragment, "looper");
			transaction.commit();
		}
	}
	
	/**
	 * Reply codes: 100 ends with severity 0, so the result is cancelled and the screen finishes;
	 * 102 ends with severity 1, which exits the process; 101 shows the fragments. Other codes go
	 * to the default handling. The weak reference lets a late reply be dropped once the activity
	 * is collected.
	 */
	public static class PreviewHandler extends android.os.Handler {

		public String message;
		public WeakReference<PreviewActivity> activityRef;
		
		public PreviewHandler(PreviewActivity activity) {
			activityRef = new WeakReference<PreviewActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			PreviewActivity activity = activityRef.get();
			if (activity == null) {
				return;
				}
			switch (msg.what) {
			case 100:
				// msg.obj must be a String or null, or the cast throws.
				message = (String) msg.obj;
				activity.clearState();
				activity.exitWithMessage(message, 0);
				break;
			case 102:
				message = (String) msg.obj;
				activity.clearState();
				activity.exitWithMessage(message, 1);
				break;
			case 101:
				activity.clearState();
				activity.chooseFragment();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	public void clearState() {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void showTitle(String title) {
	}
	
	@Override
	public void setSubtitle(String title) {
	}

	@Override
	public void exitWithMessage(String text, int exitSeverity) {
        // Severity 0 returns RESULT_CANCELED to the caller. Any other value passes the text to
        // Angles.doNothingPair and ends the whole process.
        if (exitSeverity == 0) {
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			if (text == null) {
				text = "[null]";
			}
			String errors = "exit severity = " + exitSeverity + " message = " + text;
			Angles.doNothingPair("DS", errors);
			System.exit(0);
		}
	}

	@Override
	public void dismiss() {
		// Image loading starts only when a fragment calls dismiss, not in onCreate.
		loadImage();
	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Attach an action bar view to the host activity.
	 */
	@Override
	public void attachActionBarView(View actionBarView, boolean maximized,
			Fragment requestor) {
		requestActionBar(actionBarView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void requestActionBar(View actionBarView) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setCustomView(actionBarView);
		}
	}

	public void loadImage() {
		// The edge mode is put first and the intent's extras are copied over it, so an edgeMode
		// extra in the intent overrides the preference.
		extras = new Bundle();
		putEdgeMode(extras);
		// With no extras at all the latest image is loaded, as with no JPEG extra.
		if (getIntent().getExtras() != null)
			extras.putAll(getIntent().getExtras());
		String imagePath = extras.getString("com.teltator.android.solveto.JPEG");
		// A missing or empty JPEG extra falls back to the most recent image in the database.
		final Uri datapath = (imagePath == null || imagePath.equals("")) ? null : Uri.parse(imagePath);
		if (datapath == null) {
			imageSource = Angles.getLatestImageInfo(this, getDatabase());
		} else {
			imageSource = Angles.getImageInfo(datapath, this, getDatabase());
		}
		requestEdgeDetection();
	}

	public void putEdgeMode(Bundle extras) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String[] prefText = { "AUTO", "MANUAL" };
		String prefVal = sharedPrefs.getString("edgeMode", prefText[0]);
		// "AUTO", which is also the default when the preference is unset, maps to 1; "MANUAL" or
		// any other stored value maps to 0.
		int value = prefVal.equals(prefText[0]) ? 1 : 0;
		extras.putInt("com.teltator.android.solveto.edgeMode", value);
	}

	public void chooseFragment() {
		int mode = extras.getInt("com.teltator.android.solveto.edgeMode");
		// manual edge mode or skipped selection also opens the enhance fragment
		if ((mode == 0) || extras.getBoolean("skipSelect")) {
			showSelectFragment(extras);
			showEnhanceFragment(extras);
		} else {
			showSelectFragment(extras);
		}
	}
	
	public ScanDatabase getDatabase() {
		// The database is created lazily on first use and then reused.
		if (database == null) {
			database = new ScanDatabase(this);
		}
		return database;
	}
	
	/**
	 * Example: for a 1080x1920 screen, targetPixels is 2,073,600; for a 4000x3000 image, value =
	 * 12,000,000 / 829,440 ≈ 14.47, so pow ≈ 3.80 and scale ≈ 3.80. The loop halves 64 down to 2,
	 * since 4 is still above 3.80. An image smaller than the target gives scale 1 and a sampling
	 * of 1.
	 */
	public void requestEdgeDetection() {
		final String originalImagePath = imageSource.filePath;
		if (originalImagePath == null) {
			exitWithMessage("Exiting because the image file can not be read (003).", 1);
			return;
		}
		BitmapFactory.Options options = Angles.getImageBounds(Uri.parse(originalImagePath), this);
		if (options == null) {
			exitWithMessage("Exiting because the image file is damaged (003).", 1);
			return;
		}
		// ensure minimum target pixels
		final int TARGET_LIMIT = 320 * 200;
		targetPixels = targetPixels < TARGET_LIMIT ? TARGET_LIMIT : targetPixels;
		final float RATIO = 0.4f;
		float imagePixels = options.outHeight * options.outWidth;
		float value = imagePixels / (targetPixels * RATIO);
		float pow = (float) Math.sqrt(value);
		float scale = Math.max(pow, 1);
		// largest power-of-2 sampling, starting at 64, not above the ratio
		int inSampleSize = 64;
		while (inSampleSize > scale) {
			inSampleSize /= 2;
		}
		extras.putInt("com.teltator.android.solveto.sampling", inSampleSize);
		Message message;
		try {
			Handler scanHandler = looperFragment.scanLooper.getHandler();
			message = scanHandler.obtainMessage();
		} catch (Exception e) {
			String msg = "Edge detect screen exiting because of an internal error, please try again (300).";
			exitWithMessage(msg, 1);
			return;
		}
		ScanLooperFragment.LoadRequest request = new ScanLooperFragment.LoadRequest();
		request.path = imageSource.filePath;
		request.inSampleSize = inSampleSize;
		message.what = 100;
		message.obj = request;
		// replyTo routes the looper's answer back to PreviewHandler through messenger.
		message.replyTo = messenger;
		looperFragment.scanLooper.getHandler().sendMessage(message);
	}

	public void showSelectFragment(Bundle extras) {
		// Lookup by tag prevents a second copy. commitAllowingStateLoss lets this commit even when
		// it is reached from a handler reply after state was saved.
		SelectFragment selectFragment = (SelectFragment) fragmentManager.findFragmentByTag("select fragment");
		if (selectFragment == null) {
			selectFragment = new SelectFragment();
			selectFragment.setArguments(extras);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(ViewIds.container, selectFragment, "select fragment");
			transaction.commitAllowingStateLoss();
		}
	}
		
	public void showEnhanceFragment(Bundle extras) {
		EnhanceFragment enhanceFragment = (EnhanceFragment) fragmentManager.findFragmentByTag("enhance fragment");
		if (enhanceFragment == null) {
			enhanceFragment = new EnhanceFragment();
			enhanceFragment.setArguments(extras);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(ViewIds.container, enhanceFragment, "enhance fragment");
			transaction.addToBackStack(null);
			// no transition
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 901 moves on to enhancement using the returned extras, so data must not be null; 902
		// ends as cancelled and 903 as OK, both passing data back to the caller.
		case 901:
			showEnhanceFragment(data.getExtras());
			break;
		case 902:
			setResult(RESULT_CANCELED, data);
			finish();
			break;
		case 903:
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
}
