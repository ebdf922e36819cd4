/*
 * Shows the app's preferences, each of four list preferences summarised as its original summary
 * followed by the label of its chosen entry; PrefsChangeListener sends new values back through
 * updateSummary.
 */
package app.scan;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.HashMap;

public class SettingsFragment extends PreferenceFragmentCompat {

	public void updateSummary(ListPreference listPreference, CharSequence defaultSummary, CharSequence key) {
		CharSequence[] entries = listPreference.getEntries();
		CharSequence[] entryValues = listPreference.getEntryValues();

		int keyIdx = -1;

		// Finds the entry whose value equals key; with no match or a null key the summary is left
		// unchanged. Values {"0", "1"} with labels {"Off", "On"} and key "1" give "<summary>: On".
		for (int x = 0; x < entryValues.length; x++) {
			if (entryValues[x].equals(key)) {
				keyIdx = x;
				break;
			}
		}

		if (keyIdx > -1 && key != null) {
			CharSequence valueName = entries[keyIdx];
			listPreference.setSummary(defaultSummary + ": " + valueName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Loads the preferences; each list shows its value after its summary. The ads consent entry
	 * stays only when the "isEea" argument is set.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(com.teltator.android.droidscanliteopenbeta.R.xml.preferences, rootKey);
		HashMap valueMap = new HashMap();
		PrefsChangeListener changeListener = new PrefsChangeListener(this, valueMap);
		for (String key : new String[] { "scanSize", "colorMode", "edgeMode", "pageSize" }) {
			ListPreference list = (ListPreference) findPreference(key);
			// The original summary is stored before updateSummary extends it, so later changes
			// append to the original rather than to an already extended summary.
			valueMap.put(key, list.getSummary());
			updateSummary(list, list.getSummary(), list.getValue());
			list.setOnPreferenceChangeListener(changeListener);
		}
		findPreference("reset").setOnPreferenceClickListener(new ResetPreferencesListener(this));
		if (getArguments() != null && getArguments().getBoolean("isEea")) {
			findPreference("adsConsent").setOnPreferenceClickListener(new PrefsFinishListener(this));
		} else {
			getPreferenceScreen().removePreference(findPreference("adsConsent"));
		}
	}
}
