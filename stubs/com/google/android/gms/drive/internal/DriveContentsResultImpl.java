// Stand-in for Google Play services' DriveContentsResult (not available here).
package com.google.android.gms.drive.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;

public class DriveContentsResultImpl implements DriveApi.DriveContentsResult {
    public final Status status;
    public final DriveContents contents;

    public DriveContentsResultImpl(Status status, DriveContents contents) {
        this.status = status;
        this.contents = contents;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public DriveContents getDriveContents() {
        return contents;
    }
}
