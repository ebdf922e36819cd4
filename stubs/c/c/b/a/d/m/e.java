// Stand-in for Google Play services' GoogleApiClient (not available here): connecting makes the local folder that stands in
// for Google Drive (c.c.b.a.e.c_2.a) and tells the listeners on the main thread.
package c.c.b.a.d.m;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class e {
    public final Context a;
    public final ArrayList<b_2> b;
    public final ArrayList<c_2> f;
    public boolean h;

    public e(Context context, ArrayList<b_2> callbacks, ArrayList<c_2> failureListeners) {
        a = context;
        b = callbacks;
        f = failureListeners;
    }

    /** isConnected */
    public boolean g() {
        return h;
    }

    /** connect */
    public void c() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (h) {
                    return;
                }
                java.io.File folder = c.c.b.a.e.c_2.a(a);
                h = folder.isDirectory() || folder.mkdirs();
                if (h) {
                    for (b_2 callback : b) {
                        callback.a((Bundle) null);
                    }
                } else {
                    for (c_2 listener : f) {
                        listener.a(new c.c.b.a.d.b(8, null));
                    }
                }
            }
        });
    }

    /** disconnect */
    public void d() {
        h = false;
    }

    /** ConnectionCallbacks */
    public interface b_2 {
        void a(Bundle connectionHint);
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        void a(c.c.b.a.d.b result);
    }

    /** Builder */
    public static class a_2 {
        public final Context a;
        public final ArrayList<c.c.b.a.d.m.a_2> n = new ArrayList<c.c.b.a.d.m.a_2>();
        public final Set<Scope> b = new HashSet<Scope>();
        public final ArrayList<b_2> o = new ArrayList<b_2>();
        public final ArrayList<c_2> p = new ArrayList<c_2>();

        public a_2(Context context) {
            a = context;
        }

        /** addApi */
        public a_2 a(c.c.b.a.d.m.a_2 api) {
            n.add(api);
            return this;
        }

        /** build */
        public e a() {
            return new e(a, o, p);
        }
    }
}
