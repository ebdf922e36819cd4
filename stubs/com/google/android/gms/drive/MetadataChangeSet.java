// Stand-in for Google Play services' MetadataChangeSet (not available here): the metadata of a file to create.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

/**
 * Lacks the Builder and getters of Play services' class.
 */
public class MetadataChangeSet {
    public final MetadataBundle metadataBundle;

    public MetadataChangeSet(MetadataBundle bundle) {
        metadataBundle = bundle;
    }
}
