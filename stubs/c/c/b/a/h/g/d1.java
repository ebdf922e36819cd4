// Stand-in for Google Play services' Drive metadata fields (not available here): keys in a MetadataBundle.
package c.c.b.a.h.g;

public class d1 {
    /** MIME_TYPE */
    public static final String x = "mimeType";
    /** TITLE */
    public static final String G = "title";
}
