package app.solveto.tasks;

import com.teltator.android.droidscanextras.DriveUploadCallback;

/**
 * Updates the status view of the upload activity.
 */
public class UploadStatusRunnable implements Runnable {
    
    /**
     * The class that provides access to the Activity and the StatusView.
     */
    public final DriveUploadCallback host;
    
    public UploadStatusRunnable(final DriveUploadCallback host) {
        this.host = host;
    }
    
    /**
     * Touches the status view, so it must run on the thread that owns that view, as Android
     * requires.
     */
    @Override
    public void run() {
        host.activity.stages.setStageState(2, 2);
    }
    
}
