/*
 * Stores scanned image records in one SQLite table named solveto. Each row is keyed by the image
 * URI kept in _data, together with a category, a datetaken value and an optional thumbnail blob.
 * ScanDatabaseHelper creates the table, and every read and write goes through its readable or
 * writable database. Each operation catches and drops any exception, so a failed write does
 * nothing and a failed query returns null. Selections are built as complete SQL text with no
 * argument binding, which is why URIs have their quotes doubled.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ScanDatabase {
    public static long lastTaken = 0;

    public static class ScanDatabaseHelper extends SQLiteOpenHelper {
        public ScanDatabaseHelper(Context context) {
            // Raising the version number triggers onUpgrade.
            super(context, "solveto.db", null, 7);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE solveto (_id integer primary key, _data text, _display_name text, mime_type text, latitude double, longitude double, datetaken integer, image_category integer, thumb_blob blob, original_uri text );");
        }

        /**
         * Any version change drops the table and recreates it empty, so all stored rows are lost.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS solveto");
            onCreate(db);
        }
    }

    public final ScanDatabaseHelper helper;

    public ScanDatabase(Context context) {
        helper = new ScanDatabaseHelper(context);
    }

    /**
     * Passes no selection arguments, so selection must be complete SQL; a null selection returns
     * all rows. The caller owns the returned cursor, must close it, and must handle null on
     * failure.
     */
    public Cursor query(final String[] columns, final String selection, final String sortOrder) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("solveto", columns, selection, null, null, null, sortOrder);
        } catch (Exception e) {
            // Ignored exception.
        }

        return cursor;
    }

    /**
     * getReadableDatabase opens the database if needed before it is closed.
     */
    public void close() {
        try {
            helper.getReadableDatabase().close();
        } catch (Exception e) {
            // Ignored exception.
        }
    }

    /**
     * Always stores category 0, and stores the coordinates as text. uri.toString() runs before the
     * try block, so a null uri throws instead of being dropped.
     */
    public void insertImage(final Uri uri, double datetaken, final String displayName, final String originalUri, double latitude, double longitude, final byte[] thumbBlob) {
        ContentValues contentValues = new ContentValues(9);

        contentValues.put("_data", uri.toString());
        contentValues.put("_display_name", displayName);
        contentValues.put("mime_type", "image/jpeg");
        contentValues.put("latitude", Double.toString(latitude));
        contentValues.put("longitude", Double.toString(longitude));
        contentValues.put("datetaken", datetaken);
        contentValues.put("image_category", 0);
        contentValues.put("original_uri", originalUri);
        contentValues.put("thumb_blob", thumbBlob);

        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            db.insert("solveto", null, contentValues);
        } catch (Exception e) {
            // Ignored exception.
        }
    }

    /**
     * Builds the same row as insertImage but with a chosen category and a long datetaken; a null
     * uri returns without writing.
     */
    public void insertImageWithCategory(final Uri uri, long datetaken, final String displayName, final String originalUri, double latitude, double longitude, final byte[] thumbBlob, final int category) {
        if (uri == null) {
            return;
        }

        ContentValues contentValues = new ContentValues(9);

        contentValues.put("_data", uri.toString());
        contentValues.put("_display_name", displayName);
        contentValues.put("mime_type", "image/jpeg");
        contentValues.put("latitude", Double.toString(latitude));
        contentValues.put("longitude", Double.toString(longitude));
        contentValues.put("datetaken", datetaken);
        contentValues.put("image_category", category);
        contentValues.put("original_uri", originalUri);
        contentValues.put("thumb_blob", thumbBlob);

        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            db.insert("solveto", null, contentValues);
        } catch (Exception e) {
            // Ignored exception.
        }
    }

    /**
     * Replaces the thumbnail of rows with this URI in categories 1 or 3. With an imageId of -1 or
     * lower, every such row is updated; otherwise only the row whose datetaken equals imageId is
     * updated.
     */
    public void updateThumbnail(final ImageRecord file, final byte[] thumbBlob) {
        final String categoryQuery = "image_category IN (##CS##, ##CP##)"
            .replace("##CS##", Integer.toString(1))
            .replace("##CP##", Integer.toString(3));

        // Quotes are doubled so the URI stays inside the SQL string literal.
        String query = "_data = '" + file.uri.toString().replace("'", "''") + "' AND " + categoryQuery;

        if (file.imageId > -1L) {
            query += " AND datetaken = " + file.imageId;
        }

        try {
            final SQLiteDatabase db = helper.getWritableDatabase();
            final ContentValues contentValues = new ContentValues(1);

            contentValues.put("thumb_blob", thumbBlob);
            db.update("solveto", contentValues, query, null);
        } catch (Exception e) {
            // Ignored exception.
        }
    }

    /**
     * Runs any SQL statement on the writable database and drops any error.
     */
    public void execute(final String sql) {
        try {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL(sql);
        } catch (Exception e) {
            // Ignored exception.
        }
    }

    /**
     * True when at least one row with this URI has a category from 0 to 3; a failed query also
     * gives false.
     */
    public boolean hasImage(final Uri uri) {
        final String categoryQuery = "image_category IN (##CC##, ##CS##, ##CA##, ##CP##)"
            .replace("##CC##", "0")
            .replace("##CS##", "1")
            .replace("##CA##", "2")
            .replace("##CP##", "3");

        final String query = "_data = '" + uri.toString().replace("'", "''") + "' AND " + categoryQuery;
        Cursor cursor = query(new String[] { "_display_name" }, query, null);
        boolean hasImage = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hasImage = true;
            }
            cursor.close();
        }

        return hasImage;
    }

    /**
     * Returns the first non-null thumbnail for this URI whose datetaken equals imageId, or null.
     * Unlike updateThumbnail, the datetaken test is always applied, so an imageId of -1 only
     * matches a row stored with datetaken -1.
     */
    public byte[] getThumbnail(ImageRecord file) {
        byte[] blob = null;
        String uri = file.uri.toString().replace("'", "''");

        final String query = "_data = '" + uri + "' AND thumb_blob NOT NULL AND datetaken = " + file.imageId;
        Cursor cursor = query(new String[] { "thumb_blob" }, query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(cursor.getColumnIndex("thumb_blob"));
            }
            cursor.close();
        }

        return blob;
    }
}
