/*
 * When its preference is clicked, sets an OK result holding an "ADS_PREFS" intent on the
 * fragment's activity, then finishes that activity.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.Preference;

public class PrefsFinishListener implements Preference.OnPreferenceClickListener {
	public final SettingsFragment fragment;

	public PrefsFinishListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent prefResult = new Intent("ADS_PREFS");
		fragment.getActivity().setResult(Activity.RESULT_OK, prefResult);

		fragment.getActivity().finish();
		// False reports the click as not consumed by this listener.
		return false;
	}
}
