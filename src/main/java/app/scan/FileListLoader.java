/*
 * Loads the folder's .jpg files on a background thread and turns them into list rows held in a map
 * keyed by row index. Files are sorted newest first. A header row is inserted each time the
 * calendar month changes, so each image row follows the header for its month. When no image is
 * found, the map holds a single row carrying the empty-folder message.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FileListLoader extends android.support.v4.content.AsyncTaskLoader {
	public Angles.PathConfig folder;
    public String emptyMessage = "";

	public FileListLoader(Context context, Angles.PathConfig root) {
        super(context);
        folder = root;
        emptyMessage = context.getResources().getString(StringIds.no_images_click);
	}
	
    @Override
    public void onStartLoading() {
         forceLoad();
    }
	
	@Override
	public Object loadInBackground() {        
		HashMap<Integer, ScanEntry> entries = new HashMap<Integer, ScanEntry>();
		File[] files = folder.solveToDir.listFiles(new JpgFilter(this));
		// listFiles returns null when the directory is missing or can't be read, so that case is
		// treated as an empty folder.
		if (files == null) {
			files = new File[0];
		}
		FileDateComparator fileDateComparator = new FileDateComparator(this);
        
		Arrays.sort(files, fileDateComparator);
		
		Calendar currDate = Calendar.getInstance();
		
		int row = 0;
		String monthYear = "";
		int prevMonth = -1;
		
		for (File file : files) {
			Uri uri = Uri.fromFile(file);
            currDate.setTime(new Date(file.lastModified()));					
            // Months are counted from year zero with 0-based months, so March 2020 is 2020*12+2 =
            // 24242. A change of month or of year both start a new header.
            int currMonth = currDate.get(Calendar.YEAR) * 12 + currDate.get(Calendar.MONTH);
            if (currMonth != prevMonth) {

				monthYear = DateFormat.format("MMMM yyyy", currDate).toString();
				
				ScanEntry entry = new ScanEntry();
				entry.type = row;
				entry.selected = false;
				entry.uri = null;
                entry.rowId = -1;
				// Header rows get quality 100 and rowId -1, while image rows get quality 0 and
				// their own row index.
				entry.quality = 100;
				entry.title = monthYear;
				entry.name = entry.title;
				entries.put(row, entry);
				row++;
				prevMonth = currMonth;
            }
			
			ScanEntry entry = new ScanEntry();
			entry.type = row;
			entry.selected = false;
			entry.uri = uri;
			entry.rowId = row;
			entry.quality = 0;
			entry.title = "";
			entry.dateAdded = file.lastModified();
			// Image rows carry their month label in name but have an empty title.
			entry.name = monthYear;
			entries.put(row, entry);
			row++;
		}
		
		// row is still 0 only when no file was listed.
		if (row == 0) {
			ScanEntry entry = new ScanEntry();
			entry.type = row;
			entry.selected = false;
			entry.uri = null;
            entry.rowId = -1;
			entry.quality = 101;
			entry.title = emptyMessage;
			entries.put(row, entry);
			entry.name = "";
		}
		
		return entries;
	}
	
}
