// Stand-in for Google Play services' Drive entry point (not available here). Drive itself is the local folder a(Context).
package c.c.b.a.e;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.io.File;

public class c_2 {
    /** API */
    public static final com.google.android.gms.common.api.Api f = new com.google.android.gms.common.api.Api("Drive.API");
    /** SCOPE_FILE */
    public static final Scope e = new Scope("https://www.googleapis.com/auth/drive.file");
    /** DriveApi */
    public static final d g = new c.c.b.a.h.g.d();

    /** The folder where created files land. */
    public static File a(Context context) {
        return new File(context.getFilesDir(), "drive");
    }
}
