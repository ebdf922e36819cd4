/*
 * Robolectric tests that share a stream to DriveUploadActivity with ACTION_SEND and check how the
 * upload ends: in the copied file, the icons of the stage rows and the latest toast. share starts
 * the activity through its full setup, so its work begins before the test gets the activity. await
 * polls a condition while running the main looper, because the upload runs on another thread and
 * only shows once its posted messages run. In the success path, the test answers the activity's
 * intent sender request by running CreateFileActivity and handing its result back through
 * onActivityResult. The failure paths expect a cross at stage row 2.
 */
package com.teltator.android.droidscanextras;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import app.solveto.base.tasks.R;

import com.google.android.gms.drive.CreateFileActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {
    private DriveUploadActivity share(Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        // setup() runs create, start and resume, so the returned activity has already read the
        // shared stream from its intent.
        return Robolectric.buildActivity(DriveUploadActivity.class, send).setup().get();
    }

    /** Runs the main thread until the upload thread's work shows. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 seconds; each round idles the main looper so that
        // messages posted by the worker thread run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** The icon of stage row i. */
    private static View icon(Activity activity, int i) {
        // Each child of driveupload_stages must be a ViewGroup whose child 1 is the icon; child 0
        // is the other view checked in unreadableStreamEndsInCross.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.driveupload_stages)).getChildAt(i)).getChildAt(1);
    }

    @Test
    public void sharedScanLandsInDrive() throws Exception {
        File scan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan-1.jpg");
        byte[] bytes = new byte[20000];
        // Seed 1 makes the 20000 bytes the same on every run, so the uploaded copy can be compared
        // byte for byte.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(scan.toPath(), bytes);
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority covers the file's directory.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.teltator.android.droidscanliteopenbeta.fileprovider", scan);
        final DriveUploadActivity activity = share(uri);
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The create-file step must have been started with request code 1002, the same code passed
        // back to onActivityResult below.
        assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // the create-file screen the intent sender opened, and its answer
        Intent create = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // create() alone lets the picker set its result code and intent, which are then read
        // through its shadow.
        CreateFileActivity picker = Robolectric.buildActivity(CreateFileActivity.class, create).create().get();
        activity.onActivityResult(1002, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The upload is expected as a copy named like the source, under a drive folder in the
        // activity's files directory.
        File uploaded = new File(new File(activity.getFilesDir(), "drive"), "scan-1.jpg");
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
        // Row 3 is the last stage checked; a visible check icon there means the whole upload
        // finished.
        assertEquals(View.VISIBLE, icon(activity, 3).getVisibility());
        assertEquals(R.drawable.ic_check_white_24dp, shadowOf(icon(activity, 3).getBackground()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.drive_file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableStreamEndsInCross() throws Exception {
        // A file URI to a path that does not exist, so opening the stream fails with an I/O error
        // rather than a permission error.
        final DriveUploadActivity activity = share(Uri.fromFile(new File("/nonexistent/scan.jpg")));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.drive_upload_error_io), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_close_white_24dp, shadowOf(icon(activity, 2).getBackground()).getCreatedFromResId());
        // In a failed row, child 0 of the row is hidden while its icon shows the cross.
        assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.driveupload_stages)).getChildAt(2)).getChildAt(0).getVisibility());
    }

    @Test
    public void refusedReadEndsInCross() throws Exception {
        Uri uri = Uri.parse("content://org.example.photos/1");
        // The resolver throws SecurityException when this URI is opened; the expected outcome
        // matches the I/O case, a cross at row 2.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            throw new SecurityException("permission revoked");
        });
        final DriveUploadActivity activity = share(uri);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(R.drawable.ic_close_white_24dp, shadowOf(icon(activity, 2).getBackground()).getCreatedFromResId());
    }
}
