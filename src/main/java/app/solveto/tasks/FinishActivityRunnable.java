package app.solveto.tasks;

import com.teltator.android.droidscanextras.PagerListener;

/**
 * Finishes the activity.
 */
public class FinishActivityRunnable implements Runnable {
    
    /**
     * The class that provides access to the Activity.
     */
    public final PagerListener host;
    
    public FinishActivityRunnable(final PagerListener host) {
        this.host = host;
    }
    
    @Override
    public void run() {
        // Nothing else is done before finishing; this must run where Activity.finish() may be
        // called.
        host.activity.finish();
    }
    
}
