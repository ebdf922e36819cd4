package app.scan;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import java.util.HashMap;

/**
 * Holds the settings fragment and its value map, both fixed at construction.
 */
public class PrefsChangeListener implements Preference.OnPreferenceChangeListener {

	public final HashMap valueMap;
	public final SettingsFragment fragment;

	public PrefsChangeListener(SettingsFragment fragment, HashMap valueMap) {
		this.fragment = fragment;
		this.valueMap = valueMap;
	}

	/**
	 * Shows the new value after the list's own summary, which valueMap holds by key, and lets
	 * it be stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		fragment.updateSummary((ListPreference) preference,
				(CharSequence) valueMap.get(preference.getKey()), (CharSequence) newValue);
		return true;
	}
}
