// Stand-in for Google Play services' Scope (not available here): names an OAuth scope; nothing checks it locally.
package com.google.android.gms.common.api;

public class Scope {
    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
