/*
 * Lets the user pick an image source app for a GET_CONTENT image request and passes that app's
 * result back as its own. onCreate lists the matching apps. If a remembered default is confirmed
 * and still in range, it opens that app at once; otherwise it shows the apps in a grid. The choice
 * and the default flag persist in shared preferences through saveOrRestoreSelection.
 */
package com.teltator.android.droidscanbase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.GridView;

import app.scan.ShareGridActivity;
import app.scan.ShareTarget;
import app.scan.ViewIds;

public class ImagePickGridActivity extends ShareGridActivity
{
    @Override
    public void saveOrRestoreSelection(boolean save)
    {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	if (save)
	{
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("preferredSource", preferredIndex);
	    editor.putBoolean("defaultSource", confirmed);
	    editor.putString("lastSource", selectedTarget);
	    editor.commit();
	}
	else
	{
	    // Defaults when nothing is stored: index -1 for none, not confirmed, and an empty name.
	    preferredIndex = settings.getInt("preferredSource", -1);
	    confirmed = settings.getBoolean("defaultSource", false);
	    selectedTarget = settings.getString("lastSource", "");
	}
    }

    @Override
    public void onShareTargetChosen(String label)
    {
	// The first target whose label matches wins; its index is kept only when confirmed is set, and
	// -1 otherwise, so no app opens by itself next time.
	for (int k = 0; k < targets.size(); k++)
	{
	    ShareTarget next = targets.get(k);
	    if (!next.label.equals(label))
		continue;
	    if (confirmed)
	    {
		preferredIndex = k;
	    }
	    else
	    {
		preferredIndex = -1;
	    }
	    saveOrRestoreSelection(true);
	    startActivityForResult(next.buildIntent(), 17);
	    break;
	}
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	switch (requestCode)
	{
	// Hands the picked app's result code and data straight back to the caller, then closes.
	case 17:
	    setResult(resultCode, data);
	    this.finish();
	    break;
	default:
	    super.onActivityResult(requestCode, resultCode, data);
	    break;
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	GridView grid = (GridView) gridLayout.findViewById(ViewIds.sharegrid_grid);
	saveOrRestoreSelection(false);

	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	intent.setType("image" + "/*");
	intent.addCategory(Intent.CATEGORY_OPENABLE);
	targets = ShareTarget.queryTargets(this, intent);

	if (targets.size() < 1)
	{
	    postToast("Could not find an image source");
	    finish();
	}
	else
	{
	    // The stored index is a position in the list as queried now, so it is range-checked
	    // against the current list before use.
	    if (confirmed && (this.preferredIndex > -1 && preferredIndex < targets.size()))
	    {
		startActivityForResult(targets.get(this.preferredIndex).buildIntent(), 17);
	    }
	    else
	    {
		adapter = new ShareGridAdapter();
		itemClickListener = new ShareItemClickListener();

		grid.setAdapter(adapter);
		grid.setOnItemClickListener(itemClickListener);
		handleShortcut();
	    }
	}
    }

}
