/*
 * Shows a long toast with the stored context and message each time run is called, so the toast can
 * be handed to anything that takes a Runnable.
 */
package app.scan;

import android.content.Context;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
        public void run() {
        	Toast.makeText( context, message, Toast.LENGTH_LONG ).show();
        }

        public final Context context;
        public final String message;

        public ToastRunnable( Context context, String s ) {
            this.context = context;
            message = s;
        }
    }
