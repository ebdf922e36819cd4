// Stand-in for Box OneCloud's receiver base class (the Box service can't be had here). Box
// broadcasts one of the actions below with a OneCloudData extra; onReceive hands it to the
// callback for that action.
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BoxOneCloudReceiver extends BroadcastReceiver {
    public static final String ACTION_VIEW = "com.box.onecloud.android.VIEW";
    public static final String ACTION_EDIT = "com.box.onecloud.android.EDIT";
    public static final String ACTION_LAUNCH = "com.box.onecloud.android.LAUNCH";
    public static final String ACTION_CREATE = "com.box.onecloud.android.CREATE";
    public static final String EXTRA_DATA = "com.box.onecloud.android.DATA";

    public abstract void onView(Context context, OneCloudData data);
    public abstract void onEdit(Context context, OneCloudData data);
    public abstract void onLaunch(Context context, OneCloudData data);
    public abstract void onCreate(Context context, OneCloudData data);

    @Override
    public void onReceive(Context context, Intent intent) {
        OneCloudData data = intent.getParcelableExtra(EXTRA_DATA);
        String action = intent.getAction();
        if (ACTION_VIEW.equals(action)) {
            onView(context, data);
        } else if (ACTION_EDIT.equals(action)) {
            onEdit(context, data);
        } else if (ACTION_LAUNCH.equals(action)) {
            onLaunch(context, data);
        } else if (ACTION_CREATE.equals(action)) {
            onCreate(context, data);
        }
    }
}
