package app.scan;

import android.content.Intent;
import android.view.View;

/**
 * The scan screen calls these on whatever hosts its action bar, titles, results and exits.
 */
public interface ToolbarCallback {
	public void attachActionBarView(View actionBarView, boolean activate,
			android.support.v4.app.Fragment endpoint);
	public void showTitle(String title);
	public void setSubtitle(String subtitle);
	public void requestActionBar(View view);
	public void onFragmentResult(int requestCode, int resultCode, Intent data);
	public void dismiss();
	public boolean isActive();
	public void exitWithMessage(String message, int exitSeverity);
}
