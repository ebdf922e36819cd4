// Stand-in for Google Play services' DriveApi (not available here): new contents are a fresh
// file in the cache folder.
package c.c.b.a.h.g;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class d implements c.c.b.a.e.d {
    public static int a = 1;

    /** newDriveContents */
    public PendingResult a(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult(new g(new Status(4), null));
        }
        final int requestId = ++a;
        File file = c.c.b.a.e.a_2.a(client.context, requestId);
        try {
            file.delete();
            file.createNewFile();
            // 536870912 is MODE_WRITE_ONLY
            return new PendingResult(new g(new Status(0), new l(new c.c.b.a.e.a_2(file, requestId, 536870912))));
        } catch (IOException e) {
            return new PendingResult(new g(new Status(8), null));
        }
    }

    /** newCreateFileActivityBuilder */
    public c.c.b.a.e.b_2 a() {
        return new c.c.b.a.e.b_2();
    }
}
