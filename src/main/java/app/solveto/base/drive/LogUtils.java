/*
 * Passes a tag and a message unchanged to Android's debug-level log.
 */
package app.solveto.base.drive;

import android.util.Log;

/**
 * Debug logging for the Google API activities.
 */
public class LogUtils {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
