/*
 * Copies four launcher icon ids from the generated R.mipmap class into constants, so other code
 * can reach them without importing R.
 */
package app.scan;

import com.teltator.android.droidscanliteopenbeta.R;

/**
 * Launcher icon (mipmap) ids, as aapt numbers them.
 */
public final class IconIds {
    public static final int ic_launcher_adaptive_pi_round = R.mipmap.ic_launcher_adaptive_pi_round;
    public static final int ic_launcher_adaptive_snaps_round = R.mipmap.ic_launcher_adaptive_snaps_round;
    public static final int ic_launcher_lite_camera_round = R.mipmap.ic_launcher_lite_camera_round;
    public static final int ic_launcher_white_camera_round = R.mipmap.ic_launcher_white_camera_round;
}
