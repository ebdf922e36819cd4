package app.scan;

import com.teltator.android.droidscanbase.ConvertServiceRemote;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * listener must be set before the first read, since every report goes to it unchecked.
 */
public class ProgressInputStream extends FilterInputStream {
    public int bytesRead = 0;
    public long lastReportTime = 0L;

    public ConvertServiceRemote.ProgressListener listener;

    public ProgressInputStream(InputStream in) {
        super(in);
        bytesRead = 0;
        lastReportTime = 0;
    }

    /**
     * Notify the listener that the read operation is completed (sending progress value -1)
     * (intended to be used once the read operation returns a value of -1)
     */
    public void notifyDone() {
        listener.onProgress(-1);
    }

    /**
     * Add the specified number of bytes to the read progress Publish progress to listener if
     * necessary
     *
     * @param byteCount Number of byte read
     */
    public void addProgress(int byteCount) {
        // This is an int counter, so streams past Integer.MAX_VALUE bytes wrap to negative values.
        bytesRead += byteCount;
        long time = System.currentTimeMillis();
        // Reports at most every 200 ms. Because lastReportTime starts at 0, the first read always
        // reports.
        if (time - lastReportTime > 200) {
            listener.onProgress(bytesRead);
            lastReportTime = time;
        }
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            addProgress(1);
        } else {
            // Each read at end of stream sends -1 again, so the listener may see it more than
            // once.
            notifyDone();
        }
        return result;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // in.read: super.read(b) would count again through read(b, off, len)
        int result = in.read(b);
        if (result != -1) {
            addProgress(result);
        } else {
            notifyDone();
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        if (result != -1) {
            addProgress(result);
        } else {
            notifyDone();
        }
        return result;
    }
}
