package com.teltator.android.droidscanextras;

import android.net.Uri;
import android.widget.Toast;

import app.solveto.tasks.DriveUploadRunnable;
import app.solveto.base.tasks.R;
import app.solveto.tasks.UploadStatusRunnable;

import c.c.b.a.e.d;
import c.c.b.a.h.g.g;
import c.c.b.a.h.g.l;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Handles the result of the request made in upload(). The copy then runs on a new thread.
 */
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
        d.a_2 createContentsResult = (d.a_2) result;

        // On failure, no stream is opened. UploadStatusRunnable is posted to the activity's
        // handler instead.
        if (!createContentsResult.getStatus().isSuccess()) {
            Toast.makeText(activity, R.string.drive_upload_error, Toast.LENGTH_LONG).show();
            activity.handler.post(new UploadStatusRunnable(this));
            return;
        }
        
        l contents = (l) ((g) createContentsResult).c();
        // The contents must still be open, must have mode value 536870912, and must not have given
        // out their stream yet. Any of these failing throws.
        if (contents.b) {
            throw new IllegalStateException("Contents have been closed, cannot access the output stream.");
        }
        c.c.b.a.e.a_2 driveContents = contents.a_5;
        if (driveContents.d != 536870912) {
            throw new IllegalStateException("getOutputStream() can only be used with contents opened with MODE_WRITE_ONLY.");
        }
        if (contents.c) {
            throw new IllegalStateException("getOutputStream() can only be called once per Contents instance.");
        }
        // The flag is set before the stream is taken, so a second call throws.
        contents.c = true;
        OutputStream outputStream = driveContents.a();
        final BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            
        final Runnable copyAndUpload = new DriveUploadRunnable(this, bos, createContentsResult);

        // The copy and upload run off the thread that delivered the result.
        new Thread(copyAndUpload).start();
	}
}
