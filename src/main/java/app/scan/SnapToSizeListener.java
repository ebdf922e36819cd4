/*
 * Saves the snap-to-size switch into the host's settings, clears the manual rotation, then has the
 * options panel reapply its state.
 */
package app.scan;

import android.widget.CompoundButton;

public class SnapToSizeListener implements CompoundButton.OnCheckedChangeListener {
    public final EnhancePreviewView.OptionsPanel owner;

    public SnapToSizeListener(EnhancePreviewView.OptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EnhancePreviewView preview = owner.outer;
        boolean checked = buttonView.isChecked();
        preview.host.settings.putBoolean("com.teltator.android.solveto.snapToSize", checked);
        // The reset comes before applyState so the panel reapplies without a manual rotation.
        owner.outer.host.manualRotation = 0;
        owner.applyState();
    }
}
