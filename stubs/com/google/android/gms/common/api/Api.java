// Stand-in for Google Play services' Api (not available here): names an API added to a client.
package com.google.android.gms.common.api;

public class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
