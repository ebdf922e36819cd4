/*
 * Behaves exactly like StartupConsentListener, so an answer given from settings requests ads the
 * same way.
 */
package app.consent;

import com.teltator.android.droidscanliteopenbeta.SolveToShell;

/**
 * The consent answer given again from the settings reloads the banner, as at start-up.
 */
public class PrefsConsentListener extends StartupConsentListener {

    public PrefsConsentListener(SolveToShell shell) {
        super(shell);
    }
}
