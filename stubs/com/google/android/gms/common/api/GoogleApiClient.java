// Stand-in for Google Play services' GoogleApiClient (not available here): connecting makes the local folder that stands in
// for Google Drive (com.google.android.gms.drive.Drive.localFolder) and tells the listeners on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    public final Context context;
    public final ArrayList<ConnectionCallbacks> connectionCallbacks;
    public final ArrayList<OnConnectionFailedListener> connectionFailedListeners;
    public boolean connected;

    public GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> callbacks, ArrayList<OnConnectionFailedListener> failureListeners) {
        this.context = context;
        connectionCallbacks = callbacks;
        connectionFailedListeners = failureListeners;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // No service is reached, unlike Play services; on the main thread this only makes the
        // local Drive folder, then calls the callbacks or the failure listeners.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                java.io.File folder = Drive.localFolder(context);
                connected = folder.isDirectory() || folder.mkdirs();
                if (connected) {
                    for (ConnectionCallbacks callback : connectionCallbacks) {
                        callback.onConnected((Bundle) null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : connectionFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(8, null));
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        public final Context context;
        public final ArrayList<Api> apis = new ArrayList<Api>();
        public final Set<Scope> scopes = new HashSet<Scope>();
        public final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        public final ArrayList<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The APIs and scopes given are ignored, unlike Play services, which uses them.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks, connectionFailedListeners);
        }
    }
}
