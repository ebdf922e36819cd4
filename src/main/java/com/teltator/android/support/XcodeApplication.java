/*
 * getAdUnitId always returns one constant string and reads no state.
 */
package com.teltator.android.support;

import android.app.Application;

/**
 * The application. It names the ad unit that the main screen's banner loads.
 */
public class XcodeApplication extends Application {

    public String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }
}
