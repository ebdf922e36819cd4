/*
 * Runs the main scanning activity with a banner ad and an ad consent flow added. onCreate builds
 * the AdView hidden, attaches it to topView and starts a consent request; the banner shows only
 * once loadAds runs, either directly or through requestAds. The settings screen is opened with
 * request code 68, and an OK result whose action is ADS_PREFS reopens the consent form with a
 * listener for that path. onDestroy releases the AdView.
 */
package com.teltator.android.droidscanliteopenbeta;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import app.scan.MainActivity;
import app.scan.LayerTypeHelper;
import app.scan.Angles;
import app.consent.ConsentHelper;
import app.consent.PrefsConsentListener;
import app.consent.StartupConsentListener;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.teltator.android.droidscanbase.DroidPrefsActivity;
import com.teltator.android.support.XcodeApplication;

public class SolveToShell extends MainActivity {
    public AdView adView;
    public ConsentHelper consentForm;

    @Override
    public void openSettings() {
        Intent i = new Intent(this, DroidPrefsActivity.class);
        // Passes on the consent SDK's answer to whether the device is in the EEA or its location
        // is unknown.
        i.putExtra("isEea", ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown());
        startActivityForResult(i, 68);
        setSubtitle("SolveTo Settings");
    }

    public final void loadAds(boolean personalized) {
        Bundle appExtras = new Bundle();
        // "npa" = "1" asks for non-personalized ads
        appExtras.putString("npa", personalized ? "0" : "1");
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, appExtras);
        AdRequest adRequest = new AdRequest(requestBuilder, null);
        this.adView.loadAd(adRequest);
        // The view was left GONE in onCreate, so a banner appears only after a request has been
        // made here.
        this.adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 68 from openSettings are handled here, and those are not
        // passed on to MainActivity.
        if (requestCode != 68) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else if (resultCode == RESULT_OK && intent != null) {
            String action = intent.getAction();
            if ("ADS_PREFS".equals(action)) {
                // Replaces the helper created in onCreate, so this form reports to a
                // PrefsConsentListener instead of the StartupConsentListener.
                consentForm = new ConsentHelper("http://vendor.example/privacy/policy.html", new PrefsConsentListener(this));
                this.consentForm.showForm(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String storeName = getResources().getString(R.string.market);
        if (storeName != null) {
            // MainActivity.storeName is static, so this value is shared by every MainActivity
            // instance in the process.
            MainActivity.storeName = storeName;
        }
        savePreferences();
        String adUnitId = ((XcodeApplication)getApplication()).getAdUnitId();
        boolean isTablet = Angles.isLargeScreen(getResources().getConfiguration());
        adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        // Large screens get the LEADERBOARD size, others the smaller BANNER.
        adView.setAdSize(isTablet ? AdSize.LEADERBOARD : AdSize.BANNER);
        adView.setDrawingCacheBackgroundColor(getResources().getColor(R.color.ds_gray_mid));
        LayerTypeHelper.create().setLayerType(adView);
        topView.addView(adView);
        adView.setVisibility(View.GONE);
        String[] publishers = new String[]{"pub-0000000000000000"};
        consentForm = new ConsentHelper("http://vendor.example/privacy/policy.html",
                new StartupConsentListener(this));
        this.consentForm.requestConsent(this, publishers);
    }

    public static void requestAds(SolveToShell shell, boolean personalized) {
        shell.loadAds(personalized);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after destroy() means a repeated call skips this block.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
    }
}
