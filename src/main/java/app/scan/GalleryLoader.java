/*
 * Runs a MediaStore image query off the main thread, newest first by date taken, and skips display
 * names that start with "solveto-scan-". It returns a HashMap keyed by consecutive positions from
 * 0. Each image entry has quality 0 and carries its header's month title in name. A header entry
 * with quality 100 comes before each run of images from a new month. If the query yields no rows,
 * the map holds a single placeholder with quality 101.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GalleryLoader extends
		android.support.v4.content.AsyncTaskLoader {
	public Uri imageUri = null;
	public final Activity activity;

	public GalleryLoader(Context context, Uri uri) {
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
		imageUri = uri;
	}

	@Override
	public void onStartLoading() {
		// Any cached result is ignored, so every start of loading runs the query again.
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		String[] cols = new String[]{MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN};

		// The query may return null, in which case the loop is skipped and the no-images
		// placeholder is returned.
		Cursor imageCursor = activity.getContentResolver().query(imageUri, cols, MediaStore.Images.Media.DISPLAY_NAME + " NOT LIKE 'solveto-scan-%'", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		int id = -1;
		int index = 0;
		long dateTaken = 0;
		Uri pictureUri;
		String headerTitle = "";

		HashMap<Integer, ScanEntry> imageThumbs = new HashMap<>();

		//iterate through each image
		int month = -1;
		// month starts at -1, which year*12+month never equals for modern dates, so the first row
		// always opens a header; for example, March 2021 gives 2021*12+2 = 24254.
		Calendar cal = Calendar.getInstance();
		while (imageCursor != null && imageCursor.moveToNext()) {
			dateTaken = Angles.getLongColumn(imageCursor, MediaStore.Images.ImageColumns.DATE_TAKEN, 0L);

			id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			// With id 42, the entry's uri is the query uri with "/42" appended.
			pictureUri = Uri.withAppendedPath(imageUri, "" + id);

			/* check month */
			cal.setTime(new Date(dateTaken));
			// A header is inserted whenever the month of the year differs from the previous row's,
			// taking the position just before that row.
			if (cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) != month) {
				/* new month created */
				month = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
				ScanEntry entry = new ScanEntry();
				// type holds the entry's own position, the same value as its map key.
				entry.type = index;
				entry.selected = false;
				entry.uri = null;
				entry.rowId = -1;
				entry.quality = 100; /* header */
				entry.title = DateFormat.format("MMMM yyyy", cal).toString();
				entry.name = entry.title;
				imageThumbs.put(index, entry);
				headerTitle = entry.title;
				index++;
			}

			/* add image under header */
			ScanEntry entry = new ScanEntry();
			entry.type = index;
			entry.selected = false;
			entry.uri = pictureUri;
			entry.rowId = id;
			entry.quality = 0; /* thumbnail */
			entry.title = "";
			entry.dateAdded = dateTaken;
			// headerTitle was set by the most recent header, so each image is tagged with its
			// month.
			entry.name = headerTitle;
			imageThumbs.put(index, entry);
			index++;
		}
		if (imageCursor != null) imageCursor.close();

		// index is still 0 only when no row was read.
		if (index == 0) {
			/* Add a "no images" item */
			ScanEntry entry = new ScanEntry();
			entry.type = index;
			entry.selected = false;
			entry.uri = null;
			entry.rowId = -1;
			entry.quality = 101; /* empty placeholder */
			entry.title = activity.getResources().getString(StringIds.no_images_click);
			entry.name = "";
			imageThumbs.put(index, entry);
		}

		return imageThumbs;
	}
}
