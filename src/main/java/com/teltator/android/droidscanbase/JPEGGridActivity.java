/*
 * Shows a grid of apps that can receive JPEG images and passes the scans named in the launching
 * intent to the one the user picks. onCreate parses the intent's URI strings into jpegUris.
 * loadItems queries four send actions and merges the targets into one ordered, de-duplicated list
 * for the grid. A tap or a named selection either shares through launchShare or sends the user to
 * a store page or an install-more screen. launchShare turns the queued URIs into shareable ones
 * and removes them from jpegUris; on every resume updateSharingLabel shows the remaining count and
 * finishes once the queue is empty.
 */
package com.teltator.android.droidscanbase;

import a.b.i.a.Helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import app.scan.Angles;
import app.scan.MainActivity;
import app.scan.ShareApp;
import app.scan.ShareAppGridActivity;
import app.scan.StringIds;
import app.scan.ViewIds;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class JPEGGridActivity extends ShareAppGridActivity {

	/**
	 * Queue of images still to be shared: ACTION_SEND takes the head and ACTION_SEND_MULTIPLE
	 * takes everything, and an empty queue closes the screen on the next resume.
	 */
	public ArrayList<Uri> jpegUris;
	
	@Override
	public void saveOrRestoreLabel(boolean busy) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (busy) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastJpegAction", selectedLabel);
			// commit writes synchronously, so the label is persisted before the method returns.
			editor.commit();
		} else {
			selectedLabel = prefs.getString("lastJpegAction", "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildGridLayout();
		String[] uris = getIntent().getStringArrayExtra("com.teltator.android.solveto.jpegUris");
		jpegUris = new ArrayList<Uri>();
		if (uris != null && uris.length != 0) {
			for (int i = 0 ; i < uris.length ; i++) {
				Uri uri = Uri.parse(uris[i]);
				if (uri != null) {
					jpegUris.add(uri);
				}
			}
		} else {
			// With no input the list stays empty, so the first onResume finishes the activity
			// through updateSharingLabel; this text is posted to handler rather than set inline.
			handler.post(new Runnable() {
				@Override
				public void run() {
					detailsView.setText("No input scans were found.");
					progressFrame.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onItemChosen(int position) {
		// Any position beyond gridItems is taken as the install-more entry.
		if (position < gridItems.size()) {
			ShareApp share = gridItems.get(position);
			Intent shareIntent = share.prepareIntent();
			// Targets that are not preferred, or that yield no intent, do nothing on a tap;
			// onNamedItemSelected sends them to a store page instead.
			if (share.preferred && shareIntent != null) {
				launchShare(shareIntent);
			}
		} else {
			// install more selected
			startActivity(new Intent("com.teltator.android.solveto.INSTALL_MORE"));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateSharingLabel();
	}

	/**
	 * Precondition for ACTION_SEND: jpegUris must not be empty, because its head is read without a
	 * check.
	 */
	public void launchShare(Intent intent) {
		boolean fromShortcut = getIntent().getBooleanExtra("com.teltator.android.solveto.shortcut", false);
		String groupInfo = getIntent().getStringExtra("com.teltator.android.solveto.groupinfo");
		// Either the original shortcut extra or a pending finishRequested marks the outgoing
		// intent as coming from a shortcut.
		fromShortcut = fromShortcut || finishRequested;
		// setFlags replaces any flags already on the intent with the read grant, so the receiver
		// can open the content URIs it is given.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("com.teltator.android.solveto.shortcut", fromShortcut);
		intent.putExtra("com.teltator.android.solveto.groupinfo", groupInfo);
		if (intent.getAction().equals(Intent.ACTION_SEND)) {
			Uri toShare = Helpers.shareableUri(jpegUris.get(0), this, paths);
			// The head is removed whether or not it could be made shareable, so a failed image is
			// not offered again.
			jpegUris.remove(0);
			if (toShare == null) {
				showToast("Some image(s) can not be shared.", 1);
				return;
			}
			intent.putExtra(Intent.EXTRA_STREAM, toShare);
		} else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			ArrayList<Uri> shareUris = new ArrayList<Uri>();
			for (Uri jpegUri : jpegUris) {
				Uri toShare = Helpers.shareableUri(jpegUri, this, paths);
				if (toShare != null) {
					shareUris.add(toShare);
				}
			}
			jpegUris.clear();
			// The toast appears only when every URI failed; for example, with 3 queued and 1
			// failing, 2 are shared without a message.
			if (shareUris.size() <= 0) {
				showToast("Some image(s) can not be shared.", 1);
				return;
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
		} else {
			// Any action other than the two send actions starts nothing and leaves jpegUris
			// untouched.
			return;
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
			// By this point the URIs are already consumed, so a missing receiver or a denied
			// permission shows an error but still shrinks the queue.
			showError();
		}
	}
	
	@Override
	public void onNamedItemSelected(String selection) {
		String installMore = getResources().getString(StringIds.install_more);
		// Matching is by label, and the break means only the first ShareApp with that label is
		// used; a label that matches nothing does nothing.
		if (!selection.equals(installMore)) {
            for (ShareApp share : this.gridItems) {
        		if (share.label.equals(selection)) {
        			Intent intent = share.prepareIntent();
        			if (share.preferred && intent != null) {
        				launchShare(intent);
        			} else {
        				String store = MainActivity.storeName;
        				// Non-preferred targets open the store page for their package, and the
        				// screen then closes.
        				Angles.openMarketPage(this, store, share.packageName);
        				finish();
        			}
        			break;
        		}
            }
		} else {
			startActivity(new Intent("com.teltator.android.solveto.INSTALL_MORE"));
		}
	}
	
	@Override
	public void loadItems() {
		Intent jpegIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		Intent altJpegIntent = new Intent("com.teltator.android.solveto.intent.action.SEND_MULTIPLE");
		Intent altSendIntent = new Intent("com.teltator.android.solveto.intent.action.SEND");
		jpegIntent.setType("image/jpeg");
		sendIntent.setType("image/jpeg");
		altJpegIntent.setType("image/jpeg");
		altSendIntent.setType("image/jpeg");
		Set<ShareApp> jpegShares = ShareApp.queryShareTargets(this, jpegIntent, true);
		Set<ShareApp> sendShares = ShareApp.queryShareTargets(this, sendIntent, true);
		Set<ShareApp> altJpegShares = ShareApp.queryShareTargets(this, altJpegIntent, true);
		Set<ShareApp> altSendShares = ShareApp.queryShareTargets(this, altSendIntent, true);
		// The TreeSet keeps one entry per ShareApp by its ordering and sorts them, so a target
		// found under several actions appears once, and grid positions index into this order.
		Set<ShareApp> combinedShares = new TreeSet<ShareApp>();
		combinedShares.addAll(jpegShares);
		combinedShares.addAll(sendShares);
		combinedShares.addAll(altJpegShares);
		combinedShares.addAll(altSendShares);
		gridItems = new ArrayList<ShareApp>(combinedShares);
		GridView gridView = (GridView) swapLayout.findViewById(ViewIds.sharegrid_grid);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(longClickListener);
	}

	public void updateSharingLabel()
	{
		// This runs on every resume, so each completed share that empties the queue ends the
		// activity here.
		if (jpegUris.size() == 0) {
			finish();
			return;
		}
		String sharing = getResources().getString(StringIds.sharing);
		// For example, 3 queued URIs display the sharing string followed by "3 JPEG(s).".
		detailsView.setText(sharing + " " + jpegUris.size() + " JPEG(s).");
		// shareUri always tracks the current head of the queue before handleShortcut runs.
		shareUri = jpegUris.get(0);
		handleShortcut();
	}
}
