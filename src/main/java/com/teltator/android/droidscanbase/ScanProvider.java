/*
 * A read-only content provider that answers queries from ScanDatabase. insert, update and delete
 * change nothing and report no rows. query fills in a default column set, a selection on the id
 * taken from the URI's last path segment, and a descending display-name sort, wherever the caller
 * passed null. The three Uri constants name the provider authorities of the different app
 * variants.
 */
package com.teltator.android.droidscanbase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import app.scan.ScanDatabase;

public class ScanProvider extends ContentProvider {
	
	public static final Uri scanUri = Uri.parse("content://com.teltator.android.solveto.scanprovider");
	public static final Uri liteScanUri = Uri.parse("content://com.teltator.android.droidscanlite.scanprovider");
	public static final Uri liteOpenBetaScanUri = Uri.parse("content://com.teltator.android.droidscanliteopenbeta.scanprovider");
	public ScanDatabase queryHelper = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same single-item MIME type.
		return "vnd.android.cursor.item/vnd.trans_code.android.solveto.scan";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The database helper is created once, when the provider is created.
		if (queryHelper == null) {
			queryHelper = new ScanDatabase(getContext());
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.DATA, "image_category"};
		}
		// selectionArgs is never used. For a URI ending in /42 the selection becomes _id = '42';
		// the segment is quoted and escaped, and a URI without a path segment yields the text
		// null.
		if (selection == null) {
			// quote and escape the id taken from the uri
			selection = MediaStore.Images.ImageColumns._ID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(uri.getLastPathSegment()));
		}
		if (sortOrder == null) {
			sortOrder = MediaStore.Images.ImageColumns.DISPLAY_NAME + " DESC ";
		}
		return queryHelper.query(projection, selection, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
