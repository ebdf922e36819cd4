// Stand-in for Google Play services' Drive MetadataBundle (not available here): the file's metadata in a Bundle, by field name.
package com.google.android.gms.drive.metadata.internal;

import android.os.Bundle;

public class MetadataBundle {
    public final Bundle values;

    public MetadataBundle(Bundle values) {
        this.values = values;
    }

    public void put(String field, String value) {
        values.putString(field, value);
    }
}
