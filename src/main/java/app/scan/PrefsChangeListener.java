package app.scan;

import android.support.v7.preference.Preference;

import java.util.HashMap;

/**
 * Holds the settings fragment and its value map, both fixed at construction.
 */
public class PrefsChangeListener implements Preference.d {

	public final HashMap valueMap;
	public final SettingsFragment fragment;

	public PrefsChangeListener(SettingsFragment fragment2, HashMap valueMap2) {
		fragment = fragment2;
		valueMap = valueMap2;
	}
}
