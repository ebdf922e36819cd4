// Stand-in for Google Play services' create-file intent builder (not available here): the intent opens
// com.google.android.gms.drive.CreateFileActivity, which writes the file into the local folder.
package c.c.b.a.h.g;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.drive.CreateFileActivity;

public class k {
    public int b;
    public c.c.b.a.e.g c;

    /** the request id of the initial contents */
    public void a(int requestId) {
        b = requestId;
    }

    /** setInitialMetadata */
    public void a(c.c.b.a.e.g changeSet) {
        c = changeSet;
    }

    /** checks the builder is complete */
    public void a() {
        if (c == null) {
            throw new IllegalStateException("Must provide initial metadata via setInitialMetadata.");
        }
    }

    /** build */
    public IntentSender a(com.google.android.gms.common.api.GoogleApiClient client) {
        Intent intent = new Intent(client.context, CreateFileActivity.class)
                .putExtra("requestId", b)
                .putExtra("metadata", c.a.a);
        return PendingIntent.getActivity(client.context, b, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
