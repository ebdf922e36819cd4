// Stand-in for Google Play services' Drive Contents (not available here): new contents are a
// file in the cache folder, named by their request id, written through a stream of their own.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Contents {
    public final File file;
    /** the descriptor of the contents: none is held here */
    public final ParcelFileDescriptor parcelFileDescriptor = null;
    public final int requestId;
    /** the mode the contents were opened in, such as ParcelFileDescriptor.MODE_WRITE_ONLY */
    public final int mode;
    /** the Drive file these contents belong to; null for new contents */
    public final Object driveId = null;

    public Contents(File file, int requestId, int mode) {
        this.file = file;
        this.requestId = requestId;
        this.mode = mode;
    }

    /**
     * The mode is ignored and the cache file is opened anew on each call, unlike Drive's Contents,
     * which writes through its ParcelFileDescriptor and rejects contents not opened write-only.
     */
    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file that holds the contents of the given request. */
    public static File cacheFile(Context context, int requestId) {
        return new File(context.getCacheDir(), "drive-contents-" + requestId);
    }
}
