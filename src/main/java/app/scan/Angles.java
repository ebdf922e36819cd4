/*
 * Provides static helpers for a scanning app that keeps image rows in a ScanDatabase: folder
 * setup, importing from the platform media store, deletion, thumbnails, JPEG scaling and rotation,
 * and intents for PDFs, settings, app stores and bug reports. createPaths or initPaths builds a
 * PathConfig first, and many other methods take it to resolve URI kinds 4 and 5 to files under
 * importedDir and solveToDir. Rows are matched by comparing their _data column with a URI string
 * and are filtered by image_category, mostly 0 and 1. Provider cursors are read through
 * getDoubleColumn and getLongColumn, which fall back to defaults for absent columns. Many I/O and
 * intent failures are caught and turned into null, false, 0 or a toast rather than thrown.
 */
package app.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class Angles {
    
    /**
     * Folders are set by createPaths. The screen fields stay 0 until updateScreenMetrics or initPaths fills them.
     */
    public static class PathConfig {
        /**
         * In device mode with mounted storage this is a folder at the external storage root;
         * otherwise a private app directory. Files of URI kind 5 are looked up here by their last
         * path segment.
         */
        public File solveToDir;
        /**
         * Nested in solveToDir only in external mode; holds kind-4 files, which deleteImages
         * removes even when removeFromDevice is false.
         */
        public File importedDir;
        /**
         * The only folder trimOldFiles prunes; in external mode it sits under the public Documents
         * directory, not under solveToDir.
         */
        public File documentsDir;
        /**
         * Queried first by importImagesByDate; internalUri is the fallback when this query fails
         * or yields no rows.
         */
        public Uri contentUri;
        public Uri internalUri;
        /**
         * True only when createPaths was asked for device mode and external storage reported
         * MEDIA_MOUNTED.
         */
        public boolean usingExternalStorage;
        public float screenWidth;
        public float screenHeight;
        public float density;
        /**
         * A private app directory in both storage modes, so crash reports do not need external
         * storage.
         */
        public File bugReportDir;
    }

    /**
     * Filled by queryMediaInfo; the -0.0 coordinate defaults are overwritten whenever a row is
     * found, and fileSize stays 0 for URI kinds other than 0, 4 and 5.
     */
    public static class MediaInfo {
        public String displayName = null;
        public Uri uri = null;
        public double latitude = -0.0;
        public double longitude = -0.0;
        public long fileSize;
    }

    /**
     * Returned by getImageInfo and getLatestImageInfo even when no row matches; filePath stays
     * null in that case and is the field to check. orientation holds 0, 90, 180 or 270 degrees
     * from getExifRotation.
     */
    public static class ImageInfo {
        public String filePath;
        public String displayName;
        public String originalUri;
        public long dateTaken;
        public int id;
        public double latitude;
        public double longitude;
        public int orientation;
    }
    
    public static final int ORANGE = Color.argb(255, 254, 174, 60);
    public static final int LIGHT_GRAY = Color.argb(255, 240, 240, 240);
    public static final int BLACK = Color.argb(255, 0, 0, 0);

    /**
     * Builds a size from the pixel dimensions and asks it for nearby standard sizes; the first
     * candidate wins only when more than one came back and its score is below 0.020. For example a
     * first score of 0.015 returns that size, while 0.025 returns null, so callers must handle the
     * case where no standard size fits.
     */
    public static PaperSize findBestFit(int width, int height) {
        PaperSize template = new PaperSize((float) width, (float) height);
        PaperSize[] paperSizes = template.getNearestSizes();
        if (paperSizes.length > 1 && paperSizes[0].score < .020) {
            return paperSizes[0];
        }
        return null;
    }

    /**
     * Decodes only the header: with inJustDecodeBounds set no pixels are allocated and only the
     * size fields are filled, and inSampleSize 1 with inScaled false keeps them at the raw pixel
     * size. Returns null when the stream cannot be opened; a stream that opens but is not an image
     * still returns options, with outWidth and outHeight left at -1 by the decoder, which
     * hasImageBounds checks.
     */
    public static BitmapFactory.Options getImageBounds(Uri uri, Context context) {
        InputStream inStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        options.inScaled = false;
        try {
            inStream = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {}
        if (inStream == null) return null;
        BitmapFactory.decodeStream(inStream, null, options);
        try {
            inStream.close();
        } catch (IOException e3) {}
        inStream = null;
        return options;
    }

    /**
     * Sets every field except the screen metrics. deviceMode with mounted storage uses shared
     * external folders; any other case uses Context.getDir, which creates the private directory
     * when needed. Failures while creating external folders are swallowed, so the returned paths
     * may not exist on disk.
     */
    public static PathConfig createPaths(Context context, boolean deviceMode) {
        PathConfig paths = new PathConfig();
        paths.solveToDir = null;
        paths.importedDir = null;
        paths.documentsDir = null;
        paths.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        paths.internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        paths.bugReportDir = context.getDir("bugreports", 0);

        if (deviceMode && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = Environment.getExternalStorageDirectory();
            File documentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            paths.usingExternalStorage = true;
            paths.solveToDir = new File(externalDir, "Droid Scan");
            paths.importedDir = new File(paths.solveToDir, "Imported images");
            // A plain file sitting where the folder should be is deleted first so mkdirs can
            // create the directory in its place; the same repair runs for each of the three
            // external folders.
            if (!paths.solveToDir.exists() || !paths.solveToDir.isDirectory()) {
                try {
                    paths.solveToDir.delete();
                    paths.solveToDir.mkdirs();
                } catch (Exception es) {}
            }
            if (!paths.importedDir.exists() || !paths.importedDir.isDirectory()) {
                try {
                    paths.importedDir.delete();
                    paths.importedDir.mkdirs();
                } catch (Exception ex) {}
            }

            paths.documentsDir = new File(documentDir, "Droid Scan documents");
            if (!paths.documentsDir.exists() || !paths.documentsDir.isDirectory()) {
                try {
                    paths.documentsDir.delete();
                    paths.documentsDir.mkdirs();
                } catch (Exception ex) {}
            }

            // Add a hidden .nomedia file to prevent images from appearing in the user's gallery.
            if (paths.documentsDir != null) {
                File nm = new File(paths.documentsDir, ".nomedia");
                try {
                    // createNewFile does nothing when the marker already exists, so calling
                    // createPaths repeatedly leaves a single marker.
                    nm.createNewFile();
                } catch (Exception ex) {}
            }
            if (paths.importedDir != null) {
                File nm = new File(paths.importedDir, ".nomedia");
                try {
                    nm.createNewFile();
                } catch (Exception ex) {}
            }

        } else {
            paths.usingExternalStorage = false;
            // Each getDir call creates its own folder under the app's private data; unlike the
            // external layout, importedDir is not nested inside solveToDir here.
            paths.solveToDir = context.getDir("Droid Scan", 0);
            paths.importedDir = context.getDir("Imported images", 0);
            paths.documentsDir = context.getDir("Droid Scan documents", 0);
        }
        return paths;
    }

    /**
     * Fills the %%N%% placeholder of the new-folder format with 1, 2, and so on, and returns the
     * first result not in existingSet. Example: with the format 'Folder %%N%%' and a set holding
     * 'Folder 1' and 'Folder 2', the result is 'Folder 3'. The search stops at 100, and that name
     * is returned even if it is already taken.
     */
    public static String getUniqueFolderName(Context ctx, TreeSet<String> existingSet) {
        String format = ctx.getResources().getString(StringIds.new_folder_display);
        int i = 1;
        while (existingSet.contains(format.replace("%%N%%", Integer.toString(i))) && i < 100) {
            i++;
        }
        return format.replace("%%N%%", Integer.toString(i));
    }

    /**
     * Removes database rows for the given entries first, then optionally their files, and always
     * returns an empty string. Entries with a null uri are skipped in both phases, and the row
     * delete is limited to image_category 0 and 1.
     */
    public static String deleteImages(ArrayList<ScanEntry> folderEntryList, boolean removeFromDevice, Angles.PathConfig paths, ScanDatabase database, Activity act) {
        // An empty or null list returns before any SQL is run.
        if (folderEntryList == null || folderEntryList.size() == 0) return "";
        String uriString = "";
        String conjunction = "";
        for (ScanEntry folderEntry : folderEntryList) {
            if (folderEntry.uri == null) continue;
            // Single quotes are doubled so each URI stays one SQL string literal: the value a'b
            // becomes 'a''b' in the IN list. conjunction starts empty so no comma precedes the
            // first item.
            uriString += conjunction + "'" + folderEntry.uri.toString().replace("'", "''") + "'";
            conjunction = ",";
        }
        String whereClause = "_data IN (" + uriString + ") AND image_category IN (0, 1)";
        database.execute("delete from solveto where " + whereClause);

        Iterator<ScanEntry> i = folderEntryList.iterator();
        // When removeFromDevice is false, only kind-4 copies are deleted and kind 0 and kind 5
        // files stay on the device.
        if (removeFromDevice) {
            while(i.hasNext()) {
                ScanEntry uriRecord = i.next();
                if (!(uriRecord.uri == null)) {
                    int uriClass = a.b.i.a.Helpers.uriKind(uriRecord.uri, paths);
                    // Class 0 entries are removed from the content provider only when their
                    // quality is 1. Classes 4 and 5 are files named by the URI's last path segment
                    // in importedDir and solveToDir.
                    if (uriClass == 0) {
                        if (uriRecord.quality == 1) {
                            try {
                                act.getContentResolver().delete(uriRecord.uri, null, null);
                            } catch (Exception ex) {}
                        }
                    } else if (uriClass == 4) {
                        new File(paths.importedDir, uriRecord.uri.getLastPathSegment()).delete();
                    } else if (uriClass == 5) {
                        new File(paths.solveToDir, uriRecord.uri.getLastPathSegment()).delete();
                    }
                }
            }
        } else {
            while(i.hasNext()) {
                ScanEntry uriRecord = i.next();
                if (!(uriRecord.uri == null)) {
                    int uriClass = a.b.i.a.Helpers.uriKind(uriRecord.uri, paths);
                    if (uriClass == 4) {
                        new File(paths.importedDir, uriRecord.uri.getLastPathSegment()).delete();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Converts the URI with shareableUri before launching; a null conversion means nothing is
     * launched. The read-permission flag lets the viewer open a content URI it could not otherwise
     * read, and a missing viewer is ignored without feedback.
     */
    public static void openPdf(Uri uri, Context ctx, PathConfig paths) {
        Uri pdfUri = a.b.i.a.Helpers.shareableUri(uri, ctx, paths);
        if (pdfUri != null) {
            Intent pdfIntent = new Intent( Intent.ACTION_VIEW );
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(pdfUri, "application/pdf");
            try {
                ctx.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) { }
        }
    }

    /**
     * Counts rows with image_category 0; projecting only _id keeps the cursor small, and the sort
     * has no effect on the count. A null database or null cursor gives 0, the same as no rows.
     */
    public static int countCameraImages(ScanDatabase database) {
        String[] projection = new String[] { "_id" };
        String selection = "image_category = 0";
        String sort = "_id DESC";
        int imageCount = 0;
        if (database != null) {
            Cursor c = database.query(projection, selection, sort);
            if (c != null) {
                imageCount = c.getCount();
                c.close();
            }
        }
        return imageCount;
    }

    /**
     * A null packageName opens the details page of this app itself; the package: URI form is what
     * the application-details settings action expects.
     */
    public static void openAppSettings(Activity act, String packageName) {
        if (packageName == null) {
            packageName = act.getApplication().getPackageName();
        }
        Intent app_intent = new Intent();
        app_intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", packageName, null);
        app_intent.setData(uri);
        act.startActivity(app_intent);
    }

    /**
     * Reads location, date taken and MIME type from the provider for uri and inserts one row.
     * Returns false with nothing inserted when uri is null, the query throws or returns null, or
     * the cursor is empty. An empty or null folderName becomes the default new-folder name, and
     * filepath goes into the insertImage slot that importImagesByDate fills with a display name.
     */
    public static boolean addImageFromUri(Activity activity, Uri uri, String filepath, String folderName, ScanDatabase database) {
        ContentResolver cr = activity.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        Cursor cursor = null;
        try {
            if (uri != null) {
                cursor = cr.query(uri, projection, null, null, "_id DESC");
            }
        } catch (Exception e) {
            return false;
        }
        // A null uri skips the query, leaves cursor null and ends here.
        if (cursor == null) return false;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        if (folderName == null || folderName.equals("")) {
            folderName = activity.getResources().getString(StringIds.new_folder);
        }
        // Absent columns fall back to 0.0 and 0 through the column helpers, so a missing location
        // is stored as 0,0.
        double latitude = getDoubleColumn(cursor, MediaStore.Images.Media.LATITUDE, 0.0);
        double longitude = getDoubleColumn(cursor, MediaStore.Images.Media.LONGITUDE, 0.0);
        long dateTaken = getLongColumn(cursor, MediaStore.Images.Media.DATE_TAKEN, 0);
        int columnMime = cursor.getColumnIndex (MediaStore.Images.ImageColumns.MIME_TYPE);
        String mime = cursor.getString (columnMime);
        cursor.close();
        database.insertImage(uri, dateTaken, filepath, folderName, latitude, longitude, null);
        return true;
    }

    public static void doNothing() {
    }

    /**
     * Replaces the whole display-option mask rather than adding bits, but DISPLAY_SHOW_HOME is
     * always ORed in; without a support action bar nothing happens.
     */
    public static void setActionBarOptions(android.support.v7.app.AppCompatActivity activity, int options) {
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayOptions(options | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
    }

    /**
     * Returns defaultVal when the cursor is null or the column is not in its projection, which
     * getColumnIndex reports as -1. The cursor must already be positioned on a row.
     */
    public static double getDoubleColumn(Cursor c, String name, double defaultVal) {
        int index = -1;
        if (c != null) {
            index = c.getColumnIndex(name);
        }
        return (index != -1) ? c.getDouble(index) : defaultVal;
    }

    /**
     * Same rule as getDoubleColumn, for long values such as dates and sizes.
     */
    public static long getLongColumn(Cursor c, String name, long defaultVal) {
        int index = -1;
        if (c != null) {
            index = c.getColumnIndex(name);
        }
        return (index != -1) ? c.getLong(index) : defaultVal;
    }

    /**
     * Euclidean distance computed in double before narrowing to float; for example (0,0) to (3,4)
     * gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * Imports up to maxCount media-store images whose date taken or date added lies strictly
     * between start and end, newest by date taken first, and returns how many rows were inserted.
     * Each row gets folderName, defaulted when empty, and a display name made of one shared
     * timestamp plus a running counter.
     */
    public static int importImagesByDate(long start, long end, String folderName, int maxCount, ScanDatabase database, Activity act, Angles.PathConfig paths) {
        ContentResolver resolver = act.getContentResolver();
        String dateColumn = MediaStore.Images.Media.DATE_TAKEN;
        String dateAddedColumn = MediaStore.Images.Media.DATE_ADDED;
        String filepathColumn = MediaStore.Images.Media.DATA;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                dateColumn,
                filepathColumn,
                MediaStore.Images.Media.ORIENTATION
        };
        // Both bounds are exclusive and the two ranges are ORed, so an image matches when either
        // date column falls inside; both columns are compared with the same start and end values.
        String whereClause = new StringBuilder()
                .append("( ").append(dateColumn).append(" > ").append(start).append(" AND ")
                        .append(dateColumn).append(" < ").append(end).append(" )")
                .append("  OR ")
                .append("( ").append(dateAddedColumn).append(" > ").append(start).append(" AND ")
                        .append(dateAddedColumn).append(" < ").append(end).append(" )")
                .append(" ").toString();
        String sortOrder = dateColumn + " DESC";
        Uri contentUri = paths.contentUri;
        Cursor cur = null;
        try {
            cur = resolver.query(contentUri, projection, whereClause, null, sortOrder);
        } catch (Exception ex) {}
        // A failed, null or empty external query falls back to the internal store, and contentUri
        // is switched too so result URIs point at the store that answered.
        if (cur == null || cur.getCount() < 1) {
            if (cur != null) cur.close();
            contentUri = paths.internalUri;
            cur = resolver.query(contentUri, projection, whereClause, null, sortOrder);
        }

        String timestamp = getTimestampName();
        if (folderName == null || folderName.equals("")) {
            folderName = act.getResources().getString(StringIds.new_folder);
        }

        int iResults = 0;
        // moveToNext runs before the count test, and the loop stops once maxCount rows are
        // inserted; maxCount 0 inserts nothing and returns 0.
        while(cur != null && cur.moveToNext() && iResults < maxCount) {
            int idColumn = cur.getColumnIndex("_id");
            // A row skipped here does not count toward maxCount.
            if (idColumn < 0) continue;
            iResults++;
            String imageId = Integer.toString(cur.getInt(idColumn));
            Uri resultUri = Uri.withAppendedPath(contentUri, imageId);
            double latitude = getDoubleColumn(cur, MediaStore.Images.Media.LATITUDE, 0.0);
            double longitude = getDoubleColumn(cur, MediaStore.Images.Media.LONGITUDE, 0.0);
            long dateTaken = getLongColumn(cur, MediaStore.Images.Media.DATE_TAKEN, 0);
            // Names share the timestamp and differ by counter, such as <timestamp>_1 and
            // <timestamp>_2, so a batch made within one second still gets distinct names.
            String displayName = timestamp + "_" + iResults;
            database.insertImage(resultUri, dateTaken, displayName, folderName, latitude, longitude, null);
        }
        if (cur != null) cur.close();
        return iResults;
    }

    /**
     * Returns the launcher intent of the package whose activity is listed first for original, not
     * original itself. Null when nothing resolves or that package has no launcher entry.
     */
    public static Intent resolveLaunchIntent(Context ctx, Intent original) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(original, 0);
        Intent launchIntent = null;
        if (list != null && list.size() > 0) {
            ResolveInfo activity = list.get(0);
            launchIntent = packageManager.getLaunchIntentForPackage(activity.activityInfo.packageName);
        }
        return launchIntent;
    }

    /**
     * Offers a saved crash report for sending only in debuggable builds; otherwise any pending
     * report is deleted so it is not offered later. The report is renamed to stacktrace_1.txt
     * before reading, replacing an earlier copy, so the same report is not offered twice. If
     * reading fails, the message holds only the divider line for the user's description.
     */
    public static void sendBugReport(Activity act, boolean isDebuggable, PathConfig paths) {
        File bugfile = new File(paths.bugReportDir, "stacktrace.txt");
        File holdfile = new File(paths.bugReportDir, "stacktrace_1.txt");
        if (!bugfile.exists() || !isDebuggable) {
            if (bugfile.exists()) bugfile.delete();
            return;
        }
        holdfile.delete();
        bugfile.renameTo(holdfile);

        String stacktrace = "";
        try {
            FileInputStream fis = new FileInputStream(holdfile);
            stacktrace = readStream(fis);
        } catch (IOException ex) {}
        String msg = stacktrace + "[---- You can edit below this line to describe what went wrong. ----]\n\n";

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        String[] emailTo = {"support@scanner.example", ""};
        i.putExtra(Intent.EXTRA_EMAIL, emailTo);
        i.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
        i.putExtra(Intent.EXTRA_TEXT, msg);
        // The chooser lets the user pick a mail app; when nothing can take ACTION_SEND, a short
        // toast gives the contact to write to instead.
        try {
            act.startActivity(Intent.createChooser(i, "Choose an email app:"));
        } catch (android.content.ActivityNotFoundException ex) {
            String email = "Using your email app, contact support@scanner.example";
            Toast.makeText(act, email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts bytes by reading the entire stream to its end. Any failure returns 0, which looks the
     * same as an empty stream.
     */
    public static long getStreamSize(Uri uri, Context ctx) {
        long fileSize = 0;
        try {
            BufferedInputStream bufIn = new BufferedInputStream(ctx.getContentResolver().openInputStream(uri));
            while (bufIn.read() != -1) fileSize += 1L;
            bufIn.close();
            bufIn = null;
        } catch (Exception e) {
            fileSize = 0;
        }
        return fileSize;
    }

    /**
     * Decodes uri in two passes: bounds only, then a power-of-two subsampled decode in RGB_565
     * that is rotated by its EXIF orientation and compressed to JPEG at quality 75. Returns null
     * for a null uri, unreadable bounds, non-positive dimensions or a failed decode.
     */
    public static byte[] getScaledJpegBytes(Uri uri, Activity act, float targetResolution) {
        Bitmap source = null;
        if (uri != null) {
            InputStream in = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            options.inScaled = false;
            try {
                in = act.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e1) {
                options = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        options = null;
                    }
                }
            }
            if (options != null) {
                if (options.outWidth > 0 && options.outHeight > 0) {
                    // overallScale is how many times the larger side exceeds targetResolution.
                    // Example: 4000x3000 with target 1000 gives 4; the loop doubles 1 to 2 and 2
                    // to 4, stops since 4 exceeds 2.08, and decodes at 1000x750. With target 1500
                    // the scale is 2.67 and the sample size 2, giving 2000x1500, so the output can
                    // exceed the target by up to about 1.92 times.
                    float overallScale = Math.max(options.outWidth / targetResolution,
                            options.outHeight / targetResolution);
                    // Smallest power of two above about half the overall scale.
                    int sampleSize = 1;
                    while (sampleSize <= 0.52F * overallScale) {
                        sampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    options.inScaled = false;
                    // RGB_565 uses two bytes per pixel instead of four and drops alpha, which JPEG
                    // output does not keep anyway.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    in = null;
                    try {
                        in = act.getContentResolver().openInputStream(uri);
                        source = BitmapFactory.decodeStream(in, null, options);
                    } catch (Exception e2) {
                        source = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception ex) { }
                        }
                    }
                    // The rotation goes through the filtered createBitmap path; an orientation of
                    // 0 leaves the image as decoded.
                    if (source != null) {
                        Matrix rotation = new Matrix();
                        float rotateDegrees = getExifRotation(uri, act);
                        rotation.setRotate(rotateDegrees);
                        source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
                    }
                }
            }
        }
        if (source == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 75, baos);
        byte[] jpegBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException ex) { }
        // Only the final bitmap is recycled here; the caller receives just the JPEG bytes.
        source.recycle();
        return jpegBytes;
    }    

    /**
     * Fits source inside a targetResolution square keeping its aspect ratio and returns JPEG bytes
     * at quality 84; the scale is not capped at 1, so small images are enlarged. Example:
     * 2000x1000 with target 1000 gives scale 0.5 and 1000x500, while 500x400 gives scale 2 and
     * 1000x800. source is only read and stays owned by the caller.
     */
    public static byte[] scaleBitmapToJpeg(Bitmap source, float targetResolution) {
        float scale = Math.min(targetResolution / source.getWidth(), targetResolution / source.getHeight());
        Matrix downscale = new Matrix();
        downscale.setScale(scale, scale);
        int resultWidth = (int) (source.getWidth() * scale);
        int resultHeight = (int) (source.getHeight() * scale);
        Bitmap result = null;
        try {
            // Catching Throwable turns an OutOfMemoryError, or an IllegalArgumentException for a
            // side that truncates to 0, into a null result.
            result = Bitmap.createBitmap(resultWidth, resultHeight, android.graphics.Bitmap.Config.ARGB_8888);
        }
        catch (Throwable ex) { }
        if (result == null) return null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Anti-aliased drawing through the scale matrix smooths the resize.
        new Canvas(result).drawBitmap(source, downscale, paint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 84, baos);
        result.recycle();
        result = null;
        byte[] resultBytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException ex2) { }
        baos = null;
        return resultBytes;
    }

    /**
     * Reads the EXIF Orientation tag and maps it to degrees of rotation; only file and content
     * schemes are read, and other schemes give 0. A missing or non-numeric tag, a read failure and
     * any other orientation value, including the mirrored ones, also give 0.
     */
    public static int getExifRotation(Uri uri, Activity activity) {
        String scheme = uri.getScheme();
        InputStream input = null;
        int result = 0;
        if (scheme.startsWith(ContentResolver.SCHEME_FILE) || scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
            try {
                input = activity.getContentResolver().openInputStream(uri);
                final android.media.ExifInterface exif = new android.media.ExifInterface(input);
                int orientation = 1;
                final String orientationAttribute = exif.getAttribute("Orientation");
                if (orientationAttribute != null) {
                    try {
                        orientation = Integer.parseInt(orientationAttribute);
                    } catch (NumberFormatException ex) { }
                }
                // EXIF orientations 6, 3 and 8 are rotations by 90, 180 and 270 degrees.
                if (orientation == 6) result = 90;
                if (orientation == 3) result = 180;
                if (orientation == 8) result = 270;
            } catch (IOException ex) {
            } finally {
                // The stream is closed in finally whether or not parsing succeeded.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) { }
            }
        }
        return result;
    }

    /**
     * Posting to the handler runs the toast task on the handler's thread, so callers on worker
     * threads can use it with a handler bound to the main looper.
     */
    public static void postToast(String msg, Handler msgHandler, Context ctx) {
        Runnable toastTask = new ToastRunnable(ctx, msg);
        msgHandler.post(toastTask);
    }

    /**
     * Resolves the string on the calling thread, then delegates to postToast.
     */
    public static void postStringResource(int id, int level, Handler msgHandler, Context ctx) {
        String msg = ctx.getResources().getString(id);
        postToast(msg, msgHandler, ctx);
    }

    /**
     * Prunes only the documents folder of device-mode paths; calling createPaths here also
     * recreates the folders as a side effect. Folders with 32 or fewer entries are left untouched.
     */
    public static void trimOldFiles(Context ctx) {
        if (ctx == null) return;
        PathConfig paths = createPaths(ctx, true);
        final int fileCountFreeLimit = 32;
        final int deleteLimit = 256;
        final int maxFileQuantity = 4096;
        final File[] folderEntries = paths.documentsDir.listFiles();
        if (folderEntries != null && folderEntries.length > fileCountFreeLimit && folderEntries.length < maxFileQuantity) {
            // Sort oldest first and delete the oldest files, keeping the newest
            // 32 and deleting no more than 256 at a time.
            Arrays.sort(folderEntries, new Comparator<File>() {
                @Override
                public int compare(File file0, File file1) {
                    long lastMod1 = file0.lastModified();
                    long lastMod2 = file1.lastModified();
                    return Long.valueOf(lastMod1).compareTo(Long.valueOf(lastMod2));
                }
            });
            // maxDelete is at least 1 because the count exceeds 32. Example: 40 entries give
            // min(8, 256) = 8, so the 8 oldest go and 32 remain; 1000 entries give 256, leaving
            // 744.
            int maxDelete = Math.min(folderEntries.length - fileCountFreeLimit, deleteLimit);
            for (int f = 0; f < folderEntries.length; f++) {
                folderEntries[f].delete();
                // The pre-decrement makes the loop delete exactly maxDelete entries before
                // breaking.
                if (--maxDelete <= 0) break;
            }
        }
        else if (folderEntries != null && folderEntries.length >= maxFileQuantity) {
            // Too many files to sort: delete the first entries in listing order.
            for (int f = 0; f < folderEntries.length; f++) {
                folderEntries[f].delete();
                // f runs from 0 through 1025 before the break, so 1026 entries go in one call.
                if (f > maxFileQuantity / 4) break;
            }
        }
    }

    /**
     * Loads the raw resource as text through readStream, swaps one hex color for another, and
     * renders the result with Html.fromHtml.
     */
    public static CharSequence getTermsHtml(Activity act) {
        Resources res = act.getResources();
        InputStream inStream = res.openRawResource(HelpDialogIds.terms_of_service);
        String helpText = readStream(inStream);
        helpText = helpText.replaceAll("#fead3c", "#33b5e5");
        return Html.fromHtml(helpText);
    }

    public static CharSequence getHelpHtml(Activity act) {
        Resources res = act.getResources();
        InputStream inStream = res.openRawResource(HelpDialogIds.hello);
        String helpText = readStream(inStream);
        // %%APP_NAME%% is filled with the app_name string before the color swap; replaceAll treats
        // these patterns as regular expressions, which plain strings like these match literally.
        helpText = helpText.replaceAll("%%APP_NAME%%", res.getString(StringIds.app_name));
        helpText = helpText.replaceAll("#fead3c", "#33b5e5");
        return Html.fromHtml(helpText);
    }

    /**
     * MATCH_DEFAULT_ONLY limits results to activities that an implicit startActivity could launch,
     * so true means the action can be started. A null context gives false.
     */
    public static boolean hasActivityFor(Context ctx, String actionString) {
        if (ctx == null) {
            return false;
        }
        final PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(actionString);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0) ? true : false;
    }

    /**
     * Compares this app's package name with two fixed names; isFullVersion checks a third, so both
     * methods return false for any other package.
     */
    public static boolean isLiteVersion(Context context) {
        String packageName = context.getPackageName();
        return "com.teltator.android.droidscanlite".equals(packageName)
                || "com.teltator.android.droidscanliteopenbeta".equals(packageName);
    }

    public static boolean isFullVersion(Context context) {
        return context.getPackageName().equals("com.teltator.android.solveto");
    }

    /**
     * True when any installed activity handles this custom view-scan action.
     */
    public static boolean canViewScan(Context context) {
        return hasActivityFor(context, "com.teltator.android.solveto.VIEW_SCAN");
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * Masks the size bits out of screenLayout; large and xlarge count, while small, normal and
     * undefined do not.
     */
    public static boolean isLargeScreen(Configuration config) {
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        return isLarge;
    }

    /**
     * Copies inputUri's bytes into toPath, appending when append is true and truncating otherwise.
     * The output is opened first, so the target file is created or truncated even if the input
     * then fails to open. On any failure both streams are closed and false is returned, and bytes
     * already written stay in the file.
     */
    public static boolean copyUriToFile(Uri inputUri, String toPath, boolean append, Activity act) {
        int c;
        OutputStream out = null;
        InputStream in = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(toPath, append));
            in = new BufferedInputStream(act.getContentResolver().openInputStream(inputUri));
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            try {
                if (out != null) out.close();
            } catch (Exception ex) { }
            try {
                if (in != null) in.close();
            } catch (Exception ex) { }
            return false;
        }
        return true;
    }

    /**
     * True only when the header decodes with positive width and height; a null uri or an
     * unopenable stream gives false.
     */
    public static boolean hasImageBounds(Uri uri, Context ctx) {
        if (uri == null) return false;
        BitmapFactory.Options options = getImageBounds(uri, ctx);
        if (options == null || options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the row with this _id only when its image_category is 0; id is an int, so the quoted
     * value is always numeric.
     */
    public static void deleteImageById(ScanDatabase database, int id) {
        database.execute("delete from solveto where _id = '" + id + "' and image_category = '0'");
    }

    /**
     * Looks up the newest row by _id whose _data equals the URI string, within categories 0 and 1.
     * The returned object is never null; filePath stays null when there is no row or no _id
     * column. orientation comes from the EXIF of the stored _data value parsed as a URI.
     */
    public static ImageInfo getImageInfo(Uri photoUri, Activity activity, ScanDatabase database) {
        String[] projection = new String[] { "_id", MediaStore.Images.Media.DISPLAY_NAME,
                                             MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                                             MediaStore.Images.Media.DATE_TAKEN,
                                             "original_uri", MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.DATA + " = '" + photoUri.toString().replace("'", "''") + "'"
                         + " AND image_category IN (0, 1)";
        ImageInfo info = new ImageInfo();
        String sort = "_id DESC";
        Cursor c = database.query(projection, selection, sort);
        info.filePath = null;
        if (c != null && c.moveToFirst()) {
            String mediaFilePath = null;
            final int idColumn = c.getColumnIndex("_id");
            if (idColumn != -1) {
                mediaFilePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                info.filePath = mediaFilePath;
                info.displayName = c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                info.originalUri = c.getString(c.getColumnIndex("original_uri"));
                info.dateTaken = getLongColumn(c, MediaStore.Images.Media.DATE_TAKEN, 0);
                info.id = c.getInt(idColumn);
                info.latitude = getDoubleColumn(c, MediaStore.Images.Media.LATITUDE, 0.0);
                info.longitude = getDoubleColumn(c, MediaStore.Images.Media.LONGITUDE, 0.0);
                info.orientation = Angles.getExifRotation(Uri.parse(info.filePath), activity);
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
        return info;
    }

    /**
     * Returns null when database is null or no row in categories 0 or 1 has _data equal to the URI
     * string; otherwise it uses the first row by display name, descending. The size comes from the
     * provider's _size column for kind 0 and from the file length for kinds 4 and 5, where a
     * missing file gives 0.
     */
    public static MediaInfo queryMediaInfo(Uri uri, Activity act, Angles.PathConfig paths, ScanDatabase database) {
        MediaInfo mediaInfo = new MediaInfo();
        String[] projection = new String[]{ "_id", MediaStore.Images.Media.DISPLAY_NAME,
                                            MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                                            MediaStore.Images.Media.DATE_TAKEN, "original_uri",
                                            MediaStore.Images.Media.DATA, "image_category"
        };
        String selection = MediaStore.Images.Media.DATA + " = '" + uri.toString().replace("'", "''") + "'"
                         + " AND image_category IN (0, 1)";
        if (database != null) {
            String sort = MediaStore.Images.Media.DISPLAY_NAME + " DESC ";
            Cursor c = database.query(projection, selection, sort);
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                String filePath = c.getString(columnIndex);
                columnIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                mediaInfo.displayName = c.getString(columnIndex);
                mediaInfo.uri = uri;
                mediaInfo.latitude = getDoubleColumn(c, MediaStore.Images.Media.LATITUDE, 0.0);
                mediaInfo.longitude = getDoubleColumn(c, MediaStore.Images.Media.LONGITUDE, 0.0);
                columnIndex = c.getColumnIndex("image_category");
                int category = c.getInt(columnIndex);
                c.close();

                int uriClass = a.b.i.a.Helpers.uriKind(uri, paths);
                long fileSize = 0;
                // The first cursor is already closed, and c is reused for the provider query; a
                // failed or empty query leaves fileSize at 0.
                if (uriClass == 0) {
                    c = null;
                    try {
                        c = act.getContentResolver().query(uri, new String[] { "_size" }, null, null, null);
                    } catch (Exception e) {}
                    if (c != null && c.moveToFirst()) {
                        fileSize = getLongColumn(c, "_size", 0);
                        c.close();
                    } else if (c != null) {
                        c.close();
                    }
                }
                else if (uriClass == 4) {
                    File file = new File(paths.importedDir, uri.getLastPathSegment());
                    fileSize = file.length();
                }
                else if (uriClass == 5) {
                    File file = new File(paths.solveToDir, uri.getLastPathSegment());
                    fileSize = file.length();
                }
                mediaInfo.fileSize = fileSize;

                return mediaInfo;                
            } else if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Decodes the stored thumb_blob of the row whose _data equals the URI string. Returns null
     * when the database is null, no such row has a blob, or decoding fails; with no sort order,
     * the first matching row the query returns is used.
     */
    public static Drawable getThumbnailDrawable(Uri uri, ScanDatabase database, Activity activity) {
        if (database != null) {

            Drawable drawable = null;
            String uriString = uri.toString().replace("'", "''");

            String selection = MediaStore.Images.Media.DATA + " = '" + uriString + "'"
                             + " AND thumb_blob NOT NULL";
            String[] projection = new String[] { "thumb_blob" };
            Cursor c = database.query(projection, selection, null);

            byte[] blob = null;
            if (c != null && c.moveToFirst()) {
                final int thumbBlobColumn = c.getColumnIndex("thumb_blob");
                blob = c.getBlob(thumbBlobColumn);
                c.close();
            } else if (c != null) {
                c.close();
            }
            
            if (blob != null) {
                Bitmap thumb = null;
                try {
                    // Catching Throwable also turns an OutOfMemoryError during decoding into a
                    // null drawable.
                    thumb = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                } catch (Throwable ex) {
                    thumb = null;
                }
                if (thumb != null) {
                    drawable = new BitmapDrawable(thumb);
                }
            }
            return drawable;

        }
        return null;
    }

    /**
     * Adds a category-1 row for a kind 0 or kind 5 URI and returns true; any other kind returns
     * false. For kind 0, a null URI, one already in the database, or a failed or empty provider
     * query returns false with nothing inserted.
     */
    public static boolean importImage(Activity activity, Uri photoUri, String folderName, Angles.PathConfig paths, ScanDatabase database) {

        int uriClass = a.b.i.a.Helpers.uriKind(photoUri, paths);
        if (uriClass == 0) {
            String[] projection = new String[]{ MediaStore.Images.Media.DISPLAY_NAME,
                                                MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                                                MediaStore.Images.Media.DATE_TAKEN
            };
            if (photoUri != null && !database.hasImage(photoUri)) {
                Cursor cursor = null;
                try {
                    cursor = activity.getContentResolver().query(photoUri, projection, null, null, "_id DESC");
                } catch (Exception e) {}

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    String displayName = cursor.getString(columnIndex);
                    // Only this branch substitutes the default folder name; the kind-5 branch
                    // passes folderName on as given.
                    if (folderName == null || folderName.equals("")) {
                        folderName = activity.getResources().getString(StringIds.new_folder);
                    }
                    double latitude = getDoubleColumn(cursor, MediaStore.Images.Media.LATITUDE, 0.0);
                    double longitude = getDoubleColumn(cursor, MediaStore.Images.Media.LONGITUDE, 0.0);
                    long dateTaken = getLongColumn(cursor, MediaStore.Images.Media.DATE_TAKEN, 0);

                    int imageCategory = 1;
                    database.insertImageWithCategory(photoUri, dateTaken, displayName, folderName, latitude, longitude, null, imageCategory);
                    cursor.close();
                    return true;
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        }

        else if (uriClass == 5) {
            // A kind-5 URI names a file in solveToDir by its last path segment; it is added only
            // when that file exists, with its modification time as the date and 0,0 as location,
            // and without a hasImage check.
            String displayName = photoUri.getLastPathSegment();
            File shortcutCache = new File(paths.solveToDir, displayName);
            if (shortcutCache.exists()) {
                database.insertImageWithCategory(photoUri, shortcutCache.lastModified(), displayName, folderName, 0.0, 0.0, null, 1);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same field mapping as getImageInfo, but takes the highest _id among category-0 rows; with no
     * such rows the returned ImageInfo has a null filePath.
     */
    public static ImageInfo getLatestImageInfo(Activity activity, ScanDatabase database) {
        String[] projection = new String[] { "_id", MediaStore.Images.Media.DISPLAY_NAME,
                                             MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                                             MediaStore.Images.Media.DATE_TAKEN, "original_uri",
                                             MediaStore.Images.Media.DATA};
        String selection = "image_category = 0";
        ImageInfo info = new ImageInfo();
        String sort = "_id DESC";
        Cursor c = database.query(projection, selection, sort);
        info.filePath = null;
        if (c != null && c.moveToFirst()) {
            String mediaFilePath = null;
            final int idColumn = c.getColumnIndex("_id");
            if (idColumn != -1) {
                mediaFilePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                info.filePath = mediaFilePath;
                info.displayName = c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                info.originalUri = c.getString(c.getColumnIndex("original_uri"));
                info.dateTaken = getLongColumn(c, MediaStore.Images.Media.DATE_TAKEN, 0);
                info.id = c.getInt(idColumn);
                info.latitude = getDoubleColumn(c, MediaStore.Images.Media.LATITUDE, 0.0);
                info.longitude = getDoubleColumn(c, MediaStore.Images.Media.LONGITUDE, 0.0);
                info.orientation = Angles.getExifRotation(Uri.parse(info.filePath), activity);
            }
            c.close();
        } else if (c != null) {
            c.close();
        }
        return info;
    }

    public static void doNothingPair(String msg, String msg2) {}

    /**
     * Copies the user-guide raw resource into the public Documents directory, reports success with
     * a toast, then opens the copy in a PDF viewer through a FileProvider URI.
     */
    public static void saveUserGuide(Context context) {
        int guideId = HelpDialogIds.user_guide;
        File exportPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        int guide_saved = StringIds.user_guide_saved;
        File exported_file = new File(exportPath, "droid_scan_user_guide.pdf");
        try {
            exportPath.mkdirs();
            InputStream in = context.getResources().openRawResource(guideId);
            OutputStream out = new FileOutputStream(exported_file);
            byte[] buff = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, and testing for more than 0 ends the loop
            // there as well.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            in.close();
            in = null;
            out.close();
            out = null;
        } catch (IOException e) {
            // A failed copy is said, and no viewer is opened on a missing or partial file.
            Toast.makeText(context, "The user guide could not be saved to Documents", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, guide_saved, Toast.LENGTH_LONG).show();
        Uri cacheUri = null;
        // The authority must match the FileProvider declared under this package; getUriForFile
        // throws IllegalArgumentException on a mismatch or for a file outside its configured
        // paths, and then no viewer is opened.
        String authority = context.getPackageName() + ".fileprovider";
        try {
            cacheUri = FileProvider.getUriForFile(context, authority, exported_file);
        } catch (IllegalArgumentException iae) {
            cacheUri = null;
        }
        if (cacheUri != null) openPdfViewer(cacheUri, context);
    }

    /**
     * Registers the file named boxCacheFile in the app's files directory as an image row,
     * returning false when it cannot be opened. Any row with the same _data is deleted first, so
     * repeated calls keep one row for this file. The row gets the current time, a <timestamp>.jpg
     * display name and 0,0 as location.
     */
    public static boolean addBoxCacheFile(Activity activity, String folderName, ScanDatabase database) {
        File afterRenderFile = new File(activity.getFilesDir(), "boxCacheFile");
        Uri photoUri = Uri.fromFile(afterRenderFile);
        if (photoUri != null) {
            try {
                // Opening and closing the stream only proves the file is readable; nothing is read
                // from it.
                InputStream sis = activity.getContentResolver().openInputStream(photoUri);
                if (sis == null) {
                    return false;
                }
                sis.close();
                sis = null;
            } catch (Exception e) {
                return false;
            }
            database.execute("delete from solveto where " + MediaStore.Images.Media.DATA + " = '" + photoUri.toString().replace("'", "''") + "'");
            if (folderName == null || folderName.equals("")) {
                folderName = activity.getResources().getString(StringIds.new_folder);
            }
            String filepath = getTimestampName() + ".jpg";
            database.insertImage(photoUri, System.currentTimeMillis(), filepath, folderName, 0, 0, null);
            return true;
        }
        return false;
    }

    /**
     * Inserts a row for photoUri with the current time and 0,0 as location, defaulting an empty
     * folderName; a null photoUri returns false. No duplicate check is made.
     */
    public static boolean addUriToDatabase(Activity activity, Uri photoUri, String filepath, String folderName, ScanDatabase database) {
        if (photoUri != null) {
        
            if (folderName == null || folderName.equals("")) {
                folderName = activity.getResources().getString(StringIds.new_folder);
            }

            database.insertImage(photoUri, System.currentTimeMillis(), filepath, folderName, 0, 0, null);

            return true;

        }
        return false;
    }

    /**
     * Queries the provider for _display_name; null comes back when the query throws, returns
     * nothing, or reading the column throws IllegalStateException.
     */
    public static String getDisplayName(Activity activity, Uri uri) {
        String[] projection = new String[] { "_data", "_display_name" };
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        } catch (Exception e) {}
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                cursor.close();
                return displayName;
            } catch (IllegalStateException e) {
                cursor.close();
                return null;
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static String getNewFolderName(Context context) {
        return context.getResources().getString(StringIds.new_folder);
    }

    /**
     * Reads the whole stream in 1024-char chunks using the platform default charset and closes it
     * after the last chunk. An exception stops reading and returns the text read so far; an empty
     * stream gives an empty string.
     */
    public static String readStream(InputStream inStream) {
        StringBuffer buffer = new StringBuffer(8192);
        InputStreamReader reader = new InputStreamReader(inStream);
        char[] chars = new char[1024];
        try {
            while (true) {
                int read = reader.read(chars, 0, 1024);
                if (read <= -1) {
                    break;
                }
                // Only the first read chars of the reused array are appended, so leftovers from a
                // longer earlier chunk are not repeated.
                buffer.append(String.valueOf(chars), 0, read);
            }
            reader.close();
        } catch (Exception e) {}
        return buffer.toString();
    }

    /**
     * Maps five MIME types to extensions; null, text/plain and any other type give .txt, so
     * image/gif returns .txt.
     */
    public static String getExtensionForMimeType(String mimeType) {
        String extension = ".txt";
        if ("image/jpeg".equals(mimeType)) {
            extension = ".jpg";
        } else if ("image/png".equals(mimeType)) {
            extension = ".png";
        } else if ("text/html".equals(mimeType)) {
            extension = ".html";
        } else if (!"text/plain".equals(mimeType)) {
            if ("application/pdf".equals(mimeType)) {
                extension = ".pdf";
            } else if ("application/zip".equals(mimeType)) {
                extension = ".zip";
            }
        }
        return extension;
    }

    /**
     * Opens the store page for packageName: 'android' uses a market: URI and the next key a web
     * page. A successful launch returns before any toast; a failed launch, a null market or an
     * unknown key shows a short toast, and 'blackberry' always shows one.
     */
    public static void openMarketPage(Context context, String market, String packageName) {
        Toast toast;
        if (market == null) {
            toast = Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT);
        } else if (market.equals("android")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
                return;
            } catch (ActivityNotFoundException e) {}
            toast = Toast.makeText(context, "No suitable method found to search the Android Market", Toast.LENGTH_SHORT);
        } else if (market.equals("amazon")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
                return;
            } catch (ActivityNotFoundException e) {}
            toast = Toast.makeText(context, "No suitable method found to search the Amazon Appstore", Toast.LENGTH_SHORT);
        } else if (market.equals("blackberry")) {
            toast = Toast.makeText(context,
                    "The application marketplace is not available in this version of the document scanner.",
                    Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(context, "No suitable method found to search the app market", Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Copies pixel width, height and density from the activity's default display into paths; a
     * null activity leaves the fields as they were. The values are copies, so a later display
     * change needs another call.
     */
    public static void updateScreenMetrics(PathConfig paths, Activity activity) {
        if (activity == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        paths.screenWidth = metrics.widthPixels;
        paths.screenHeight = metrics.heightPixels;
        paths.density = metrics.density;
    }

    /**
     * Overwrites the file at path with text in the default charset; any failure is swallowed, so
     * the caller cannot tell whether it was written.
     */
    public static void writeStringToFile(String text, String path) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(text);
            writer.flush();
            writer.close();
        } catch (Exception e) {}
    }

    /**
     * A usable name is non-null, non-empty and does not begin with ##; ##tmp is rejected while
     * #tmp is accepted.
     */
    public static boolean isUsableName(String name) {
        return name != null && !name.equals("") && !name.startsWith("##");
    }

    /**
     * Builds device-mode paths and fills the screen fields. With an Activity it also installs a
     * CrashReporter as the process-wide default uncaught-exception handler, handed the same folder
     * sendBugReport reads; each call replaces the handler set by the previous one.
     */
    public static PathConfig initPaths(Context context) {
        PathConfig paths = createPaths(context, true);
        Activity activity = null;
        try {
            // A non-Activity context throws ClassCastException here and leaves activity null. In
            // that case no crash handler is installed and the screen fields come from the
            // resources' display metrics.
            activity = (Activity) context;
        } catch (Exception e) {}
        if (activity != null) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(activity, paths.bugReportDir));
            updateScreenMetrics(paths, activity);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            paths.screenWidth = metrics.widthPixels;
            paths.screenHeight = metrics.heightPixels;
            paths.density = metrics.density;
        }
        return paths;
    }

    /**
     * Local time at one-second resolution, so two calls within the same second return the same
     * name; importImagesByDate adds a counter for that reason.
     */
    public static String getTimestampName() {
        return new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date());
    }

    /**
     * Launches a viewer for uri as given, without the shareableUri step openPdf uses, so the
     * caller must pass a URI the viewer may read; a missing viewer is ignored.
     */
    public static void openPdfViewer(Uri uri, Context context) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setDataAndType(uri, "application/pdf");
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) { }
    }

}
