/*
 * Turns Box OneCloud callbacks into launches of the SolveToShell activity, handing the
 * OneCloudData object itself to the activity as an extra. The receiver holds no fields, so every
 * callback builds its own Intent from the data it is given.
 */
package com.teltator.android.droidscanliteopenbeta;

import android.content.Context;
import android.content.Intent;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;

/**
 * Each callback reopens SolveToShell with the same three extras. Only the action differs: VIEW,
 * EDIT (which also sets the MIME type) and MAIN. onCreate ignores its callback.
 */
public class MyBoxReceiver extends BoxOneCloudReceiver {
    @Override
    public void onView(Context context, OneCloudData data) {
        Intent intent = new Intent(context, SolveToShell.class);
        intent.setAction(Intent.ACTION_VIEW);
        // A receiver's Context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from such a context. setFlags also replaces any flags already on the
        // Intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }

    @Override
    public void onEdit(Context context, OneCloudData data) {
        Intent intent = new Intent(context, SolveToShell.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EDIT carries the MIME type twice: as the Intent type, readable through getType(), and as
        // the one_cloud_type extra.
        intent.setType(data.getMimeType());
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }

    @Override
    public void onLaunch(Context context, OneCloudData data) {
        Intent intent = new Intent(context, SolveToShell.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("one_cloud_data", data);
        intent.putExtra("one_cloud_type", data.getMimeType());
        intent.putExtra("one_cloud", true);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Context context, OneCloudData data) {
    }
}
