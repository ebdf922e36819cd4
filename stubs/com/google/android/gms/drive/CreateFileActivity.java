// Stand-in for Google Play services' Drive "create file" screen (not available here): saves the contents of the request
// into the local Drive folder under the title given, and returns RESULT_OK, as the real one
// does once the user confirms.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.drive.internal.MetadataFields;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CreateFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing is shown, unlike Drive's screen, where the user picks the folder and title; with
        // no contents file, the saved file is empty.
        super.onCreate(savedInstanceState);
        Bundle metadata = getIntent().getBundleExtra("metadata");
        File contents = Contents.cacheFile(this, getIntent().getIntExtra("requestId", 0));
        File file = new File(Drive.localFolder(this), metadata.getString(MetadataFields.TITLE));
        try (OutputStream out = new FileOutputStream(file)) {
            if (contents.exists()) {
                try (InputStream in = new FileInputStream(contents)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                contents.delete();
            }
            setResult(RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
