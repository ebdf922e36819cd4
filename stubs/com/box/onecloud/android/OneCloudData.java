// Stand-in for Box OneCloud's OneCloudData (the Box service can't be had here). It stands for a
// file kept on this machine: the stream is read from that file, what is written to the output
// stream is held beside it, and uploadNewFile stores that as a new file in the same folder.
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OneCloudData implements Parcelable {

    /** Upload progress and end: onProgress while copying, onComplete when stored, onError on failure. */
    public interface UploadListener {
        void onProgress(long total, long done);
        void onComplete();
        void onError();
    }

    private final String path;
    private final String mimeType;

    public OneCloudData(File file, String mimeType) {
        this.path = file.getPath();
        this.mimeType = mimeType;
    }

    private File outFile() {
        return new File(path + ".out");
    }

    /** The file's content, or null when it can't be read. */
    public InputStream getInputStream() {
        try {
            return new FileInputStream(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** What is written here is what the next uploadNewFile stores. */
    public OutputStream getOutputStream() throws java.io.IOException {
        return new FileOutputStream(outFile());
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The name with its extension. */
    public String getFileName() {
        return new File(path).getName();
    }

    public void uploadNewFile(String name, UploadListener listener) throws RemoteException {
        File in = outFile();
        File dest = new File(in.getParentFile(), name);
        long total = in.length();
        long done = 0;
        byte[] buf = new byte[8192];
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(dest)) {
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                listener.onProgress(total, done);
            }
        } catch (Exception e) {
            dest.delete();
            listener.onError();
            return;
        }
        in.delete();
        listener.onComplete();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(mimeType);
    }

    public static final Creator<OneCloudData> CREATOR = new Creator<OneCloudData>() {
        public OneCloudData createFromParcel(Parcel in) {
            return new OneCloudData(new File(in.readString()), in.readString());
        }

        public OneCloudData[] newArray(int size) {
            return new OneCloudData[size];
        }
    };
}
