// Stand-in for the ads SDK's AdRequest and its builder (the ad service can't be had here): it
// carries the extras bundle given for each ad network adapter.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public final Map<Class<?>, Bundle> networkExtras;

    /**
     * This constructor makes the request here; in the SDK, Builder.build() makes requests.
     */
    public AdRequest(Builder builder, Object unused) {
        networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
    }

    public static class Builder {
        final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        /** Adds the extras for one adapter. */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }
    }
}
