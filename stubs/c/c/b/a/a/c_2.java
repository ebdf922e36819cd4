// Stand-in for the ads SDK's AdRequest and its builder (the ad service can't be had here): it
// carries the extras bundle given for each ad network adapter.
package c.c.b.a.a;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    public final Map<Class<?>, Bundle> networkExtras;

    public c_2(a_2 builder, Object unused) {
        networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
    }

    public static class a_2 {
        final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        /** Adds the extras for one adapter. */
        public a_2 a(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }
    }
}
