// Stand-in for Google Play services' Drive MetadataBundle (not available here): the file's metadata in a Bundle, by field name.
package com.google.android.gms.drive.metadata.internal;

import android.os.Bundle;

public class MetadataBundle {
    public final Bundle a;

    public MetadataBundle(Bundle values) {
        a = values;
    }

    /** put */
    public void a(String field, String value) {
        a.putString(field, value);
    }
}
