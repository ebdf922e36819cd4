/*
 * Stores the toggled checkbox state under "lockLayout", resets the host's manual rotation to 0,
 * then has the options panel reapply its state.
 */
package app.scan;

import android.widget.CompoundButton;

public class LockLayoutListener implements CompoundButton.OnCheckedChangeListener {

	final public EnhancePreviewView.OptionsPanel holder;

	public LockLayoutListener(EnhancePreviewView.OptionsPanel holder) {
		this.holder = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		holder.outer.host.putBooleanSetting("lockLayout", button.isChecked());
		holder.outer.host.manualRotation = 0;
		holder.applyState();
	}
}
