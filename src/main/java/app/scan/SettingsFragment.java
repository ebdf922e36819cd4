package app.scan;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;

public class SettingsFragment extends a.b.i.e.g {

	/**
	 * Sets the summary to "defaultSummary: label" for the entry matching key. The summary is left
	 * unchanged when key is null or not found.
	 */
	public void updateSummary(ListPreference listPreference, CharSequence defaultSummary, CharSequence key) {
		// The two arrays are used in parallel: the index found in the second picks the label from
		// the first.
		CharSequence[] entries = listPreference.Q();
		CharSequence[] entryValues = listPreference.S();

		int keyIdx = -1;

		for (int x = 0; x < entryValues.length; x++) {
			if (entryValues[x].equals(key)) {
				keyIdx = x;
				break;
			}
		}

		if (keyIdx > -1 && key != null) {
			CharSequence valueName = entries[keyIdx];
			listPreference.a((CharSequence) (defaultSummary + ": " + valueName));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
