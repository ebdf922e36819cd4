// Stand-in for Google Play services' DriveContents (not available here): the contents and their closed / stream-taken flags.
package com.google.android.gms.drive.internal;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.DriveContents;

public class DriveContentsImpl implements DriveContents {
    public final Contents contents;
    public boolean closed;
    public boolean outputStreamTaken;

    public DriveContentsImpl(Contents contents) {
        this.contents = contents;
    }
}
