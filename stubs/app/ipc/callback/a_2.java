// Stand-in for Box OneCloud's receiver base class (the Box service can't be had here). Box
// broadcasts one of the actions below with a OneCloudData extra; onReceive hands it to the
// callback for that action.
package app.ipc.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.box.onecloud.android.OneCloudData;

public abstract class a_2 extends BroadcastReceiver {
    public static final String ACTION_VIEW = "com.box.onecloud.android.VIEW";
    public static final String ACTION_EDIT = "com.box.onecloud.android.EDIT";
    public static final String ACTION_LAUNCH = "com.box.onecloud.android.LAUNCH";
    public static final String ACTION_CREATE = "com.box.onecloud.android.CREATE";
    public static final String EXTRA_DATA = "com.box.onecloud.android.DATA";

    /** View the file. */
    public abstract void a(Context context, OneCloudData data);
    /** Edit the file. */
    public abstract void b(Context context, OneCloudData data);
    /** Open the app. */
    public abstract void c(Context context, OneCloudData data);
    /** Create a new file. */
    public abstract void d(Context context, OneCloudData data);

    @Override
    public void onReceive(Context context, Intent intent) {
        OneCloudData data = intent.getParcelableExtra(EXTRA_DATA);
        String action = intent.getAction();
        if (ACTION_VIEW.equals(action)) {
            a(context, data);
        } else if (ACTION_EDIT.equals(action)) {
            b(context, data);
        } else if (ACTION_LAUNCH.equals(action)) {
            c(context, data);
        } else if (ACTION_CREATE.equals(action)) {
            d(context, data);
        }
    }
}
