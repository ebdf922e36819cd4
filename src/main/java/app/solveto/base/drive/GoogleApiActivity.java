/*
 * Routes GoogleApiClient connection callbacks through an inner handler to abstract activity hooks.
 * ConnectionHandler passes success on to onConnected. On failure it starts a resolution activity
 * once, guarded by its resolving flag, and onActivityResult clears that flag and either reconnects
 * the client or reports the failure. client must be set before a resolution finishes, because
 * onActivityResult calls connect on it.
 */
package app.solveto.base.drive;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * An activity that talks to a Google API. The subclass builds connectionHandler.client and
 * connects it; the connection reaches it in onConnected. A failed connection that has a resolution
 * (e.g. choosing an account) starts it once and connects again when it succeeds; any other failure
 * goes to onConnectionFailed.
 */
public abstract class GoogleApiActivity extends AppCompatActivity {
	public static final int REQUEST_RESOLVE_ERROR = 1001;

	public String logTag = "google api activity";
	public final ConnectionHandler connectionHandler = new ConnectionHandler();

	public class ConnectionHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		public GoogleApiClient client;
		/** True while a resolution is shown, so no second one or new connect is started. */
		public boolean resolving = false;

		@Override
		public void onConnected(Bundle connectionHint) {
			LogUtils.log(logTag, "connected to google api");
			GoogleApiActivity.this.onConnected(connectionHint);
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			LogUtils.log(logTag, "connection failed: " + result.errorCode);
			if (resolving) {
				return;
			}
			if (result.hasResolution()) {
				try {
					resolving = true;
					result.startResolutionForResult(GoogleApiActivity.this, REQUEST_RESOLVE_ERROR);
					return;
				} catch (IntentSender.SendIntentException e) {
					// When the resolution intent cannot be sent, the flag is cleared and control
					// falls through to report the failure, so a later failure may try again.
					resolving = false;
				}
			}
			GoogleApiActivity.this.onConnectionFailed();
		}
	}

	public abstract void onConnected(Bundle connectionHint);

	/** A connection that could not be made or resolved; the subclass shows it. */
	public void onConnectionFailed() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Cleared before either branch, so a failure after the reconnect can start a new
			// resolution instead of being ignored.
			connectionHandler.resolving = false;
			if (resultCode == RESULT_OK) {
				connectionHandler.client.connect();
			} else {
				onConnectionFailed();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
