/*
 * Implements ToolbarCallback with empty methods, for use where a callback is required but nothing
 * should happen.
 */
package app.scan;

import android.content.Intent;
import android.view.View;

import android.support.v4.app.Fragment;

public class NoOpCallbacks implements ToolbarCallback {

    @Override
    public void showTitle(String title) {
    }

    @Override
    public void setSubtitle(String subtitle) {
    }

    @Override
    public void exitWithMessage(String toast, int length) {
    }

    /**
     * Reports false, so callers that check it see this callback as inactive.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void dismiss() {
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void requestActionBar(View toolbarView) {
    }

	@Override
	public void attachActionBarView(View actionbarView, boolean isMainMenu, Fragment endpoint) {
	}
}
