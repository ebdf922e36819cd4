package com.teltator.android.droidscanbase;

import a.b.h.a.e;
import a.b.h.a.j;
import a.b.h.a.r;
import a.b.i.a.n;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.scan.Angles;
import app.scan.LayoutIds;
import app.scan.MagnifyFragment;
import app.scan.ScanLooperFragment;
import app.scan.ToolbarCallback;
import app.scan.ViewIds;

public class MagnifyViewerActivity extends n implements ToolbarCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_main);
		Toolbar myToolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
		a(myToolbar);
		Angles.addWindowFlag(this, 12);
		if (savedInstanceState == null) {
			ensureLooperFragment();
			// create the MagnifyFragment
			final j fragmentManager = e();
			r transaction = fragmentManager.a();
			// add without a tag
			((a.b.h.a.b_2) transaction).a(ViewIds.container, createViewerFragment(getIntent()), null, 1);
			transaction.a();
		}
	}

	public void ensureLooperFragment() {
		// ensure that scanLooperFragment already exists
		final j fragmentManager = e();
		ScanLooperFragment scanLooperFragment = (ScanLooperFragment) fragmentManager.a("looper");
		// if the looper doesn't yet exist then create it
		if (scanLooperFragment == null) {
			scanLooperFragment = new ScanLooperFragment();
			r transaction = fragmentManager.a();
			// no container and no backstack in this case
			((a.b.h.a.b_2) transaction).a(0, scanLooperFragment, "looper", 1);
			transaction.a();
		}
	}

	public e createViewerFragment(Intent intent) {
		// create this screen's main UI component
		e frag = new MagnifyFragment();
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
	public void showToast(String text, int exitSeverity) {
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
	public void attachActionBarView(View actionBarView, boolean overlay, e requestor) {
		requestActionBar(actionBarView);
	}

	@Override
	public void dismiss() {
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void requestActionBar(View actionBarView) {
		if (l() != null) {
			l().a(actionBarView);
		}
	}

	@Override
	public void onActivityResult2(int requestCode, int resultCode, Intent data) {
	}
}
