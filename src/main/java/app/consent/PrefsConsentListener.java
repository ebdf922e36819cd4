package app.consent;

import com.teltator.android.droidscanliteopenbeta.SolveToShell;

/**
 * The consent answer given again from the settings reloads the banner.
 */
public class PrefsConsentListener implements ConsentHelper.Listener {
    private final SolveToShell shell;

    public PrefsConsentListener(SolveToShell shell) {
        this.shell = shell;
    }

    @Override
    public void onConsent(boolean personalized) {
        SolveToShell.requestAds(shell, personalized);
    }
}
