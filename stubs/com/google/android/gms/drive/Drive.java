// Stand-in for Google Play services' Drive entry point (not available here). Drive itself is the local folder localFolder(Context).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.internal.DriveApiImpl;

import java.io.File;

/**
 * Keeps created files in a local app folder, unlike Play services, which stores them in the user's
 * Drive account.
 */
public class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApiImpl();

    /** The folder where created files land. */
    public static File localFolder(Context context) {
        return new File(context.getFilesDir(), "drive");
    }
}
