// Stand-in for Google Play services' DriveApi (not available here): new contents are a fresh
// file in the cache folder.
package com.google.android.gms.drive.internal;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.CreateFileActivityBuilder;
import com.google.android.gms.drive.DriveApi;

import java.io.File;
import java.io.IOException;

public class DriveApiImpl implements DriveApi {
    public static int lastRequestId = 1;

    /**
     * Creates the cache file on the calling thread before returning, while Play services does this
     * work asynchronously.
     */
    public PendingResult newDriveContents(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult(new DriveContentsResultImpl(new Status(4), null));
        }
        final int requestId = ++lastRequestId;
        File file = Contents.cacheFile(client.context, requestId);
        try {
            file.delete();
            file.createNewFile();
            return new PendingResult(new DriveContentsResultImpl(new Status(0), new DriveContentsImpl(new Contents(file, requestId, ParcelFileDescriptor.MODE_WRITE_ONLY))));
        } catch (IOException e) {
            return new PendingResult(new DriveContentsResultImpl(new Status(8), null));
        }
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }
}
