// Stand-in for Google Play services' create-file intent builder (not available here): the intent opens
// com.google.android.gms.drive.CreateFileActivity, which writes the file into the local folder.
package com.google.android.gms.drive.internal;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.CreateFileActivity;
import com.google.android.gms.drive.MetadataChangeSet;

public class CreateFileIntentBuilder {
    public int requestId;
    public MetadataChangeSet metadataChangeSet;

    /** the request id of the initial contents */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setInitialMetadata(MetadataChangeSet changeSet) {
        metadataChangeSet = changeSet;
    }

    /** checks the builder is complete */
    public void checkComplete() {
        if (metadataChangeSet == null) {
            throw new IllegalStateException("Must provide initial metadata via setInitialMetadata.");
        }
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(client.context, CreateFileActivity.class)
                .putExtra("requestId", requestId)
                .putExtra("metadata", metadataChangeSet.metadataBundle.values);
        return PendingIntent.getActivity(client.context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
