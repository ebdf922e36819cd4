/*
 * Shows a long toast with the given message in the host's activity when run, and does nothing once
 * the host has no activity.
 */
package app.scan;

import android.widget.Toast;

public class ShowToastTask implements Runnable {

    public final PageGridHost fragment;
    public final String message;

    public ShowToastTask(PageGridHost fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null) {
            Toast.makeText(this.fragment.getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
