/*
 * When its preference is clicked, writes a fixed set of preset values into the default shared
 * preferences, then ends the process.
 */
package app.scan;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

public class ResetPreferencesListener implements Preference.OnPreferenceClickListener {

	/**
	 * Supplies the activity whose default shared preferences are reset.
	 */
	public final SettingsFragment fragment;

	public ResetPreferencesListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Written at once (an apply() would be lost with the exit); any failure is ignored, and the
		// process exits either way.
		try {
			PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
				.putBoolean("haveShownContextHelp", false)
				.putBoolean("haveShownCaptureHelp", false)
				.putInt("haveShownLongPressHelp", 0)
				.putBoolean("showEdgesHelp", true)
				.putLong("newsDate", 0)
				.putString("pageSize", "LETTER")
				.putBoolean("paperSaver", false)
				.putBoolean("expunge", true)
				.putString("scanSize", "MEDIUM")
				.putBoolean("turboMode", false)
				.putBoolean("turboImport", false)
				.putBoolean("defaultCamera", false)
				.putBoolean("defaultSource", false)
				.putString("colorMode", "BLEACHEDCOLOR")
				.putString("edgeMode", "AUTO")
				.putBoolean("snapToSize", false)
				.putBoolean("lockLayout", true)
				.putBoolean("exposureCorrect", true)
				.putBoolean("whiteBalance", true)
				.putInt("bright", 8)
				.putInt("contrast", 8)
				.putFloat("contrastFloat", 1.00f)
				.putFloat("brightnessFloat", 1.00f)
				.putFloat("thresholdFloat", 1.00f)
				.putBoolean("enhanceShowBatch", true)
				.putBoolean("safeMode", true)
			.commit();
		} catch ( Exception e ) { }
		// The process ends here, so no caller ever receives the false below.
		System.exit(0);
		return false;
	}

}
