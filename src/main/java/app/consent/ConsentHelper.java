/*
 * Decides whether ads may be personalized and hands the answer to a Listener exactly once per
 * decision. requestConsent reads the consent library's stored status and region check, and it
 * opens showForm only when the user is in the region and no answer is stored yet. The form stores
 * the chosen status, so later calls to requestConsent skip it.
 */
package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.ads.consent.ConsentInformation;

/**
 * Finds out whether ads may be personalized and tells the listener. Outside the EEA they may;
 * inside it, or where the location is unknown, the stored answer counts, and without one the
 * consent form asks.
 */
public class ConsentHelper {

    /**
     * Receives true for personalized ads and false otherwise.
     */
    public interface Listener {
        void onConsent(boolean personalized);
    }

    public final String privacyUrl;
    public final Listener listener;

    public ConsentHelper(String privacyUrl, Listener listener) {
        this.privacyUrl = privacyUrl;
        this.listener = listener;
    }

    /**
     * publisherIds name the publisher to the consent service; the local consent stand-in needs
     * none.
     */
    public void requestConsent(Activity activity, String[] publisherIds) {
        final ConsentInformation info = ConsentInformation.getInstance(activity);
        final int status = info.getConsentStatus();
        // Outside the region the stored status is ignored and personalized ads are allowed.
        if (!info.isRequestLocationInEeaOrUnknown()) {
            listener.onConsent(true);
        } else if (status == ConsentInformation.UNKNOWN) {
            // No answer stored yet, so the listener is not called until a form button is pressed.
            showForm(activity);
        } else {
            // Any stored status other than PERSONALIZED, including NON_PERSONALIZED, gives false.
            listener.onConsent(status == ConsentInformation.PERSONALIZED);
        }
    }

    /**
     * The consent form: personalized or non-personalized ads, and the privacy policy (which opens
     * the policy and asks again). The answer is stored and passed on.
     */
    public void showForm(final Activity activity) {
        // One listener serves all three buttons and tells them apart by the button constant in
        // which.
        final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Pressing a button dismisses the dialog, so the form is shown again after the
                    // policy opens. Nothing is stored, and the listener is not called.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
                    showForm(activity);
                    return;
                }
                final boolean personalized = which == DialogInterface.BUTTON_POSITIVE;
                // The status is stored so that the next requestConsent call reads it instead of
                // showing the form.
                ConsentInformation.getInstance(activity).setConsentStatus(personalized ?
                        ConsentInformation.PERSONALIZED : ConsentInformation.NON_PERSONALIZED);
                listener.onConsent(personalized);
            }
        };
        // Because the dialog is not cancelable, back and outside touches do nothing, and a
        // decision only comes from the positive or negative button.
        new AlertDialog.Builder(activity)
                .setMessage("Ads keep this app free. May they be chosen for you?")
                .setCancelable(false)
                .setPositiveButton("Personalized ads", answer)
                .setNegativeButton("Non-personalized ads", answer)
                .setNeutralButton("Privacy policy", answer)
                .show();
    }
}
