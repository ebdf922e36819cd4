package app.solveto.tasks;

import a.b.i.a.Helpers;

import android.content.IntentSender;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.CreateFileActivityBuilder;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.internal.DriveApiImpl;
import com.google.android.gms.drive.internal.DriveContentsImpl;
import com.google.android.gms.drive.internal.DriveContentsResultImpl;
import com.google.android.gms.drive.internal.MetadataFields;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.teltator.android.droidscanextras.DriveUploadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Copies the data to the given Drive contents and starts the activity that
 * creates the file on Google Drive.
 */
public class DriveUploadRunnable implements Runnable {
    
    /**
     * The class that provides access to the Activity and the StatusView.
     */
    public final DriveUploadCallback host;
    
    /**
     * A BufferedOutputStream to write the data of the file to.
     */
    public final BufferedOutputStream outputStream;
    
    /**
     * The result that holds the DriveContents to which we write.
     */
    public final DriveApi.DriveContentsResult contentsResult;
    
    /**
     * Takes ownership of outputStream: run() always closes it, whether or not the copy succeeded.
     */
    public DriveUploadRunnable(final DriveUploadCallback host,
            final BufferedOutputStream outputStream,
            final DriveApi.DriveContentsResult contentsResult) {
        this.host = host;
        this.outputStream = outputStream;
        this.contentsResult = contentsResult;
    }
    
    @Override
    public void run() {
        BufferedInputStream inputStream = null;
        try {
            // If the uri cannot be opened, inputStream stays null and the upload fails.
            inputStream = new BufferedInputStream(host.activity
                    .getContentResolver()
                    .openInputStream(host.uri));
        } catch (final FileNotFoundException e) {
        } catch (final SecurityException e) {
            // a revoked read permission ends the same way as a missing file
        }
        
        IntentSender intentSender = null;
        // write to OutputStream
        boolean write;
        // write becomes true only when the copy reaches end of input without an IOException. A
        // failed close below clears it again.
        if (inputStream != null) {
            write = false;
            try {
                while (true) {
                    // Copies one byte at a time. The buffered streams keep this from being one
                    // system call per byte; read() returns -1 only at end of input.
                    final int in = inputStream.read();
                    if (in != -1) {
                        outputStream.write(in);
                    } else {
                        outputStream.flush();
                        // Closing here and again below is harmless, because closing an already
                        // closed BufferedInputStream has no effect.
                        inputStream.close();
                        write = true;
                        break;
                    }
                }
            } catch (final IOException e) {
                // Error write
            }
        } else {
            write = false;
        }
        // close streams
        try {
            // Runs on every path, so the output stream is never left open, even after a failed
            // copy.
            outputStream.close();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (final IOException e) {
            // Error closing
            write = false;
        }
        
        // looks like everything went fine so far
        // we can now create the file on Google Drive
        if (write) {
            
            // the status view is part of the UI, so the update is posted
            // to the activity's handler
            host.activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // update status view
                    host.activity.stages.setStageState(2, 1);
                }
            });
            
            final MetadataBundle metaData = new MetadataBundle(new Bundle());
            final String mimeType = host.mimeType;
            Helpers.checkNotNull(mimeType);
            metaData.put(MetadataFields.MIME_TYPE, mimeType);
            final String title = host.fileName;
            Helpers.checkNotNull(title, "Title cannot be null.");
            metaData.put(MetadataFields.TITLE, title);
            final MetadataChangeSet changesSet = new MetadataChangeSet(metaData);
            
            // builder for the activity that creates the file
            final CreateFileActivityBuilder createFileBuilder =
                    ((DriveApiImpl) Drive.DriveApi).newCreateFileActivityBuilder();
            // Throws ClassCastException if contentsResult is not of this type. Nothing in run()
            // catches it.
            DriveContentsResultImpl gContents = (DriveContentsResultImpl) contentsResult;
            DriveContents gContentsForCreate = gContents.contents;
            // if driveContents are not null, they must come from the
            // Drive API and be new
            if (gContentsForCreate != null) {
                // These IllegalArgumentExceptions are not caught in run(), so they leave the
                // method without showing the error toast.
                if (!(gContentsForCreate instanceof DriveContentsImpl)) {
                    throw new IllegalArgumentException(
                    "Only DriveContents obtained from "
                    + "the Drive API are accepted.");
                }
                DriveContentsImpl gDriveContents = (DriveContentsImpl)gContentsForCreate;
                if (gDriveContents.contents.driveId != null) {
                    throw new IllegalArgumentException("Only DriveContents "
                            + "obtained through "
                            + "DriveApi.newDriveContents are accepted "
                            + "for file creation.");
                }
                // This flag is the one set to true further down once the contents are handed over,
                // so the same contents cannot be used for a second creation.
                if (gDriveContents.closed) {
                    throw new IllegalArgumentException(
                            "DriveContents are already closed.");
                }
                createFileBuilder.intentBuilder.setRequestId(gDriveContents.contents.requestId);
                createFileBuilder.initialContents = gContentsForCreate;
            } else {
                createFileBuilder.intentBuilder.setRequestId(1);
            }
            // Set unconditionally before the check that follows, so that check always passes on
            // this path, including when no initial contents were given.
            createFileBuilder.initialContentsSet = true;
            createFileBuilder.intentBuilder.setInitialMetadata(changesSet);
            final GoogleApiClient driveClient = host.activity.connectionHandler.client;
            Helpers.checkState(
                    (driveClient
                            .isConnected()),
                    "Client must be connected");
            Helpers.checkState(
                    createFileBuilder.initialContentsSet,
                    "Must call setInitialDriveContents.");
            // close the initial contents before handing them over
            DriveContents initialContents = createFileBuilder.initialContents;
            // The contents are marked closed and their descriptor released before the intent is
            // built. A failure while closing the descriptor is ignored.
            if (initialContents != null) {
                DriveContentsImpl gDriveContents = (DriveContentsImpl) initialContents;
                ParcelFileDescriptor descriptor = gDriveContents.contents.parcelFileDescriptor;
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (final IOException e) {
                    }
                }
                gDriveContents.closed = true;
            }
            createFileBuilder.intentBuilder.checkComplete();
            intentSender =
                    createFileBuilder.intentBuilder.build(driveClient);
        }
        final IntentSender sender = intentSender;
        // Starting the activity and the toast are UI work, so they run on the activity's thread.
        host.activity.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                if (sender != null) {
                    try {
                        // The activity's result callback receives this request code when the
                        // creation activity returns.
                        final int requestCode = 1002;
                        host.activity.startIntentSenderForResult(
                                sender, requestCode, null, 0, 0, 0);
                        // Set only after the intent has been started. Every earlier failure that
                        // is caught leads to the error below.
                        success = true;
                    } catch (final IntentSender.SendIntentException e) {
                    }
                }
                // display a toast and a cross if an error occurred
                if (!success) {
                    Toast.makeText(host.activity, StringResources.drive_upload_error_io,
                            Toast.LENGTH_LONG).show();
                    new UploadStatusRunnable(host).run();
                }
            }
        });
    }
    
}
