// Stand-in for Google Play services' Status (not available here): the outcome of a call, 0 for success.
package com.google.android.gms.common.api;

public class Status {
    public final int c;

    public Status(int code) {
        c = code;
    }

    /** isSuccess */
    public boolean a() {
        return c <= 0;
    }
}
