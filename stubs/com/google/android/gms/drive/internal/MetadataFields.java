// Stand-in for Google Play services' Drive metadata fields (not available here): keys in a MetadataBundle.
package com.google.android.gms.drive.internal;

public class MetadataFields {
    public static final String MIME_TYPE = "mimeType";
    public static final String TITLE = "title";
}
