/*
 * An invisible trampoline that starts and binds ConvertServiceRemote, queues one request with what
 * 7, and finishes at once. The request passes through handler, which reposts it every 16 ms until
 * serviceConnection supplies serviceMessenger, then sends it to the service with replyMessenger as
 * the reply address. convertPending allows only one queued request per onCreate or onNewIntent,
 * and onDestroy unbinds.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WakeConvertServiceActivity extends Activity {
	
	/**
	 * No reply codes are handled; every reply from the service falls through to default handling.
	 */
	public class ReplyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is started as well as bound, so it keeps running after this short-lived
		// activity unbinds.
		startService(new Intent(this, ConvertServiceRemote.class));
		bindConvertService();
		convertPending = 0;
		requestConvert();
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
		unbindConvertService();
		// Once unbound the service can no longer connect, so a request still waiting for it stops.
		if (serviceMessenger == null)
			handler.removeMessages(7);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		// Clearing the flag first makes every new intent queue a fresh request.
		convertPending = 0;
		requestConvert();
	}

	public void releaseResources() {
	}

	// Messenger used for communication between activity and worker thread.
	public final Messenger replyMessenger = new Messenger(new ReplyHandler());
	// Messenger used to send messages to service.
	public Messenger serviceMessenger = null;
	// true if the convert service is bound
	public boolean bound;
	/**
	 * 0 means no request queued and 1 means one is queued; it goes back to 0 only in onCreate and
	 * onNewIntent, not after sending.
	 */
	public int convertPending;
	// service connection for distributed Looper message communication
	public final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// normally we shouldn't get here unless the service crashes
			serviceMessenger = null;
		}
	};

	// handler used to send message to service through messenger when
	// connection is obtained.
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// check service connection
			if (serviceMessenger == null) {
				// try again with a delay
				android.os.Message message = obtainMessage();
				// The fields are copied into a new message because the one being handled is
				// recycled once handleMessage returns.
				message.what = msg.what;
				message.obj = msg.obj;
				sendMessageDelayed(message, 16);
			} else {
				switch (msg.what) {
				case 7:
					try {
						// pack and send message to worker thread
						Message message = Message.obtain(null, 7);
						message.replyTo = replyMessenger;
						message.setData(null);
						serviceMessenger.send(message);
					} catch (RemoteException e) {
					}
					break;
				}
			}
		}
	};
	
	public void requestConvert() {
		// A second call before the flag is reset does nothing, so at most one retry chain runs.
		if (convertPending == 0) {
			convertPending = 1;
			android.os.Message message = handler.obtainMessage();
			message.what = 7;
			message.obj = null;
			handler.sendMessageDelayed(message, 16);
		}
	}

	public void bindConvertService() {
		bindService(new Intent(this, ConvertServiceRemote.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// bound records that bindService was called, so unbindConvertService unbinds only once.
		bound = true;
	}

	public void unbindConvertService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}
}
