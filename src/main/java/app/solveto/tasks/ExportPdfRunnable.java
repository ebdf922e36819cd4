package app.solveto.tasks;

import com.teltator.android.droidscanextras.PagerListener;

/**
 * Passes the selected label to the activity and finishes it.
 */
public class ExportPdfRunnable implements Runnable {
    
    /**
     * The class that provides access to the Activity.
     */
    public final PagerListener host;
    
    public ExportPdfRunnable(final PagerListener host) {
        this.host = host;
    }
    
    
    @Override
    public void run() {
        // A null or empty label does nothing, and the activity then stays open.
        if (host.activity.selectedLabel != null &&
            !host.activity.selectedLabel.equals("")) {
            // The label is handed over before finish(), while the activity is still running.
            host.activity.onNamedItemSelected(host.activity
                    .selectedLabel);
            host.activity.finish();
        }
    }
    
}
