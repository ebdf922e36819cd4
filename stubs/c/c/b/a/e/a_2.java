// Stand-in for Google Play services' Drive Contents (not available here): new contents are a
// file in the cache folder, named by their request id, written through a stream of their own.
package c.c.b.a.e;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class a_2 {
    public final File a;
    /** the descriptor of the contents: none is held here */
    public final ParcelFileDescriptor b = null;
    /** request id */
    public final int c;
    /** mode (536870912 = MODE_WRITE_ONLY) */
    public final int d;
    /** the Drive file these contents belong to; null for new contents */
    public final Object e = null;

    public a_2(File file, int requestId, int mode) {
        a = file;
        c = requestId;
        d = mode;
    }

    /** getOutputStream */
    public OutputStream a() {
        try {
            return new FileOutputStream(a);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file that holds the contents of the given request. */
    public static File a(Context context, int requestId) {
        return new File(context.getCacheDir(), "drive-contents-" + requestId);
    }
}
