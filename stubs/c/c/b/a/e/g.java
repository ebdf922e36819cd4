// Stand-in for Google Play services' MetadataChangeSet (not available here): the metadata of a file to create.
package c.c.b.a.e;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public class g {
    public final MetadataBundle a;

    public g(MetadataBundle bundle) {
        a = bundle;
    }
}
