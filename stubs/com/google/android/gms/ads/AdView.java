// Stand-in for the ads SDK's AdView (the ad service can't be had here): loading a request shows a
// plain placeholder banner of the ad size, saying whether the request asked for personalized ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Loads the request: "npa" = "1" in the AdMob extras means non-personalized. */
    public void loadAd(AdRequest request) {
        // No ad is fetched, unlike the SDK, which requests one from the network; a grey text
        // banner sized from adSize is drawn instead.
        Bundle extras = request.networkExtras.get(AdMobAdapter.class);
        boolean npa = extras != null && "1".equals(extras.getString("npa"));
        TextView banner = new TextView(getContext());
        banner.setText((npa ? "Ad (non-personalized) " : "Ad (personalized) ") + adUnitId);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(0xffe0e0e0);
        float density = getResources().getDisplayMetrics().density;
        removeAllViews();
        addView(banner, new LayoutParams((int) (adSize.width * density),
                (int) (adSize.height * density), Gravity.CENTER));
    }

    public void destroy() {
        removeAllViews();
    }
}
