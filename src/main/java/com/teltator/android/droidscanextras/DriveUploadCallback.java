/*
 * Carries on a Drive upload once the request for new contents returns. On failure it shows an
 * error toast and posts an UploadStatusRunnable on the activity's handler. On success it claims
 * the contents' output stream and wraps it in a buffer. It then hands the stream, with this
 * callback's URI, MIME type and file name, to a DriveUploadRunnable on a new thread.
 */
package com.teltator.android.droidscanextras;

import android.net.Uri;
import android.widget.Toast;

import app.solveto.tasks.DriveUploadRunnable;
import app.solveto.base.tasks.R;
import app.solveto.tasks.UploadStatusRunnable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.internal.DriveContentsImpl;
import com.google.android.gms.drive.internal.DriveContentsResultImpl;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class DriveUploadCallback implements ResultCallback {
	public final DriveUploadActivity activity;
	public final Uri uri;
    public final String mimeType;
    public final String fileName;

	public DriveUploadCallback(final DriveUploadActivity activity, final Uri uri, final String mimeType, final String fileName) {
		this.activity = activity;
		this.uri = uri;
        this.mimeType = mimeType;
        this.fileName = fileName;
	}
     
	@Override
	public void onResult(Result result) {
        DriveApi.DriveContentsResult createContentsResult = (DriveApi.DriveContentsResult) result;

        if (!createContentsResult.getStatus().isSuccess()) {
            Toast.makeText(activity, R.string.drive_upload_error, Toast.LENGTH_LONG).show();
            activity.handler.post(new UploadStatusRunnable(this));
            return;
        }
        
        // The casts assume the concrete result and contents classes. The checks below enforce, in
        // order, open contents, the expected mode and one stream per contents, each throwing
        // IllegalStateException.
        DriveContentsImpl contents = (DriveContentsImpl) ((DriveContentsResultImpl) createContentsResult).getDriveContents();
        if (contents.closed) {
            throw new IllegalStateException("Contents have been closed, cannot access the output stream.");
        }
        Contents driveContents = contents.contents;
        if (driveContents.mode != 536870912) {
            throw new IllegalStateException("getOutputStream() can only be used with contents opened with MODE_WRITE_ONLY.");
        }
        if (contents.outputStreamTaken) {
            throw new IllegalStateException("getOutputStream() can only be called once per Contents instance.");
        }
        // Set before the stream is taken, so a second attempt on the same contents throws.
        contents.outputStreamTaken = true;
        OutputStream outputStream = driveContents.getOutputStream();
        final BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            
        final Runnable copyAndUpload = new DriveUploadRunnable(this, bos, createContentsResult);

        // The copy runs on its own thread so onResult returns at once.
        new Thread(copyAndUpload).start();
	}
}
