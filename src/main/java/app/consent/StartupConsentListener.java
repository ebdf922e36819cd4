/*
 * Forwards each consent answer, together with the shell given at construction, to
 * SolveToShell.requestAds.
 */
package app.consent;

import com.teltator.android.droidscanliteopenbeta.SolveToShell;

/**
 * The consent answer at start-up loads the banner.
 */
public class StartupConsentListener implements ConsentHelper.Listener {
    private final SolveToShell shell;

    public StartupConsentListener(SolveToShell shell) {
        this.shell = shell;
    }

    @Override
    public void onConsent(boolean personalized) {
        SolveToShell.requestAds(shell, personalized);
    }
}
