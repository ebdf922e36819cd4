/*
 * Hosts a MagnifyFragment that receives every extra of the launching intent, next to a headless
 * fragment tagged "looper". On first creation only, it makes sure the looper fragment exists and
 * then adds the viewer to the container; on recreation the fragment manager restores both. As the
 * ToolbarCallback host it installs views supplied by fragments as the toolbar's custom view and
 * ends the screen or process on request. Title, subtitle, dismiss and fragment results are
 * ignored.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.scan.Angles;
import app.scan.LayoutIds;
import app.scan.MagnifyFragment;
import app.scan.ScanLooperFragment;
import app.scan.ToolbarCallback;
import app.scan.ViewIds;

public class MagnifyViewerActivity extends AppCompatActivity implements ToolbarCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_main);
		Toolbar myToolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
		setSupportActionBar(myToolbar);
		Angles.setActionBarOptions(this, 12);
		// Restored fragments are re-attached on recreation, so adding them again here would create
		// duplicates.
		if (savedInstanceState == null) {
			// The looper transaction is committed before the viewer's, so it is applied first.
			ensureLooperFragment();
			// create the MagnifyFragment
			final FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// add without a tag
			transaction.add(ViewIds.container, createViewerFragment(getIntent()));
			transaction.commit();
		}
	}

	/**
	 * The "looper" tag is the only way the headless fragment is found again; a second call finds
	 * it and adds nothing.
	 */
	public void ensureLooperFragment() {
		// ensure that scanLooperFragment already exists
		final FragmentManager fragmentManager = getSupportFragmentManager();
		ScanLooperFragment scanLooperFragment = (ScanLooperFragment) fragmentManager.findFragmentByTag("looper");
		// if the looper doesn't yet exist then create it
		if (scanLooperFragment == null) {
			scanLooperFragment = new ScanLooperFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// no container and no backstack in this case
			transaction.add(scanLooperFragment, "looper");
			transaction.commit();
		}
	}

	public Fragment createViewerFragment(Intent intent) {
		// create this screen's main UI component
		Fragment frag = new MagnifyFragment();
		// pass the Intent with all the extras into the MagnifyFragment
		frag.setArguments(intent.getExtras());
		return frag;
	}

	@Override
	public void showTitle(String title) {
	}
	
	@Override
	public void setSubtitle(String subtitle) {
	}
	
	@Override
	public void exitWithMessage(String text, int exitSeverity) {
		// Severity 0 only finishes this activity. Any other value builds the text, passes it to
		// Angles.doNothingPair and ends the whole process; for example, severity 1 with a null
		// text gives "exit severity = 1, message = [null]".
		if (exitSeverity == 0) {
			finish();
		} else {
			if (text == null) {
				text = "[null]";
			}
			String errors = String.format("exit severity = %d, message = %s", exitSeverity, text);
			Angles.doNothingPair("DS", errors);
			System.exit(0);
		}
	}

	@Override
	public void attachActionBarView(View actionBarView, boolean overlay, Fragment requestor) {
		requestActionBar(actionBarView);
	}

	@Override
	public void dismiss() {
	}

	@Override
	public boolean isActive() {
		// Always reports the host as inactive.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes the viewer instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void requestActionBar(View actionBarView) {
		// The view is set only when a support action bar exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setCustomView(actionBarView);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
	}
}
