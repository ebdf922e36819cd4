/*
 * Lets the user pick which camera app takes a photo, remembers that choice and starts it. onCreate
 * restores the saved choice with saveOrRestoreSelection(false), then lists every activity that
 * answers an image-capture intent. It either launches one right away or fills the grid and waits
 * for onShareTargetChosen. Both routes save through saveOrRestoreSelection(true) or reuse the
 * saved state, call launchCamera, then finish.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;

import app.scan.Angles;
import app.scan.ShareGridActivity;
import app.scan.ShareTarget;
import app.scan.StringIds;
import app.scan.ViewIds;

public class CameraPickGridActivity extends ShareGridActivity {
  @Override
  public void saveOrRestoreSelection(boolean save) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    if (save) {
      SharedPreferences.Editor ed = prefs.edit();
      ed.putInt("preferredCamera", preferredIndex);
      ed.putBoolean("defaultCamera", confirmed);
      ed.putString("lastCamera", selectedTarget);
      ed.commit();
    } else {
      // The defaults -1, false and "" mean no preferred camera and no confirmed choice.
      preferredIndex = prefs.getInt("preferredCamera", -1);
      confirmed = prefs.getBoolean("defaultCamera", false);
      prefs.getBoolean("turboMode", false);
      selectedTarget = prefs.getString("lastCamera", "");
    }
  }

  public void launchCamera(Intent cintent) {
    Intent stillCameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    Intent resolved = Angles.resolveLaunchIntent(this, captureIntent);

    // Fall back to the still-camera action, then to the plain capture intent
    try {
      // A null intent means no target was picked, so the capture intent resolved through Angles is
      // used.
      if (cintent == null) {
        startActivity(resolved);
      } else {
        startActivity(Angles.resolveLaunchIntent(this, cintent));
      }
    } catch (Exception e) {
      try {
        startActivity(stillCameraIntent);
      } catch (Exception e2) {
        try {
          startActivity(captureIntent);
        } catch (Exception e3) {
        }
      }
    }
  }

  @Override
  public void onShareTargetChosen(String targetLabel) {
    int p = 0;
    boolean match = false;

    // The first target whose label equals the chosen one wins; if no label matches, nothing is
    // launched and the activity stays open.
    while (p < targets.size() && !match) {
      ShareTarget target = targets.get(p);
      if (target.label.equals(targetLabel)) {
        match = true;
        Intent cintent = null;
        // The index is kept only when the choice was confirmed; -1 fails the range test in
        // onCreate, so the grid is shown again next time.
        if (confirmed) {
          preferredIndex = p;
        } else {
          preferredIndex = -1;
        }
        saveOrRestoreSelection(true);

        cintent = target.buildIntent();
        launchCamera(cintent);

        finish();
      } else {
        p++;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GridView grid = (GridView) gridLayout.findViewById(ViewIds.sharegrid_grid);
    saveOrRestoreSelection(false);
    targets = ShareTarget.queryTargets(this, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    Intent cintent = null;

    String captureName = getResources().getString(StringIds.capture_name);
    // With no targets cintent stays null, so launchCamera falls back to the resolved capture
    // intent.
    if (targets.size() < 1) {
      postToast(captureName + ": " + getResources().getString(StringIds.choose_camera_auto_0));
    } else if (targets.size() == 1) {
      cintent = targets.get(0).buildIntent();
    } else {
      // With 3 targets, a confirmed index of 0 to 2 launches that camera at once, while -1 or 3
      // shows the grid.
      if (confirmed && preferredIndex > -1 && preferredIndex < targets.size()) {
        postToast(captureName + ": " + getResources().getString(StringIds.default_camera));
        cintent = targets.get(preferredIndex).buildIntent();
      } else {
        adapter = new ShareGridAdapter();
        itemClickListener = new ShareItemClickListener();

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(itemClickListener);
        handleShortcut();
        // Returning here skips launchCamera and finish, so the activity stays open until a grid
        // item is chosen.
        return;
      }
    }

    launchCamera(cintent);
    finish();
  }
}
