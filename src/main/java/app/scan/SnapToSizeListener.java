package app.scan;

import android.widget.CompoundButton;

public class SnapToSizeListener implements CompoundButton.OnCheckedChangeListener {
    public final OptionsPanel owner;

    public SnapToSizeListener(OptionsPanel owner) {
        this.owner = owner;
    }

    /**
     * The setting is stored first, then manual rotation resets to 0, then applyState runs.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EnhancePreviewView preview = owner.preview;
        boolean checked = buttonView.isChecked();
        preview.settings.putBoolean("com.teltator.android.solveto.snapToSize", checked);
        owner.preview.manualRotation = 0;
        owner.applyState();
    }
}
