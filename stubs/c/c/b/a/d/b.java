// Stand-in for Google Play services' ConnectionResult (not available here): why a connection failed, and the activity that
// may resolve it.
package c.c.b.a.d;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class b {
    public final int b;
    public final PendingIntent c;

    public b(int errorCode, PendingIntent resolution) {
        b = errorCode;
        c = resolution;
    }

    /** hasResolution */
    public boolean a() {
        return c != null;
    }

    /** startResolutionForResult */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(c.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
