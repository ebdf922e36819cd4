// Stand-in for Google Play services' PendingResult (not available here): hands its result to the callback on the main thread.
package c.c.b.a.d.m;

import android.os.Handler;
import android.os.Looper;

public class f {
    public final h a;

    public f(h result) {
        a = result;
    }

    /** setResultCallback */
    public void a(final i callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(a);
            }
        });
    }
}
