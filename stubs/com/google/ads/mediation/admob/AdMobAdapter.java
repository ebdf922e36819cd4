// Stand-in for the ads SDK's AdMob adapter (the ad service can't be had here): its class keys the
// request extras.
package com.google.ads.mediation.admob;

/**
 * The class is empty here, unlike the SDK's adapter; only its class object is used, as a key.
 */
public class AdMobAdapter {
}
