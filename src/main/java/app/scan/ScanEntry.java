/*
 * Holds one scan's metadata as public mutable fields, made by two factories and sorted by the
 * comparators below. createEntry makes an unselected entry with no uri, row id -1, quality 100 and
 * its title as name; copyRenamed carries an existing entry's stored data over to a new name.
 */
package app.scan;

import android.net.Uri;

import java.util.Comparator;

public class ScanEntry {
	public static ScanEntry createEntry(int collection, String title) {
		ScanEntry entry = new ScanEntry();

		entry.selected = false;
		entry.uri = null;
		entry.rowId = -1;
		entry.quality = 100;
		entry.title = title;
		entry.name = title;

		return entry;
	}

	public static ScanEntry copyRenamed(int collection, String filename, ScanEntry originalEntry) {
		// Only row id, dateAdded, quality, title, uri and crop values are carried over; order,
		// type, selected and dateModified stay at their defaults of 0 or false.
		ScanEntry entry = new ScanEntry();

		entry.rowId = originalEntry.rowId;
		entry.dateAdded = originalEntry.dateAdded;
		entry.quality = originalEntry.quality;
		entry.title = originalEntry.title;
		entry.uri = originalEntry.uri;
		entry.cropX = originalEntry.cropX;
		entry.cropY = originalEntry.cropY;
		entry.name = filename;

		// A title that would only repeat the name is emptied: copying an entry titled "scan" under
		// the name "scan" gives title "", under "scan2" keeps "scan".
		entry.title = (entry.title.equals(entry.name) ? "" : entry.title);

		return entry;
	}

	public static final Comparator<ScanEntry> BY_NAME = new Comparator<ScanEntry>() {
		@Override
		public int compare(ScanEntry lhs, ScanEntry rhs) {
			// Equal names fall back to BY_ORDER, so duplicates keep their order-field sequence.
			return (lhs.name.equals(rhs.name) ? BY_ORDER.compare(lhs, rhs) : lhs.name.compareTo(rhs.name));
		}
	};

	public static final Comparator<ScanEntry> BY_DATE = new Comparator<ScanEntry>() {
		@Override
		public int compare(ScanEntry lhs, ScanEntry rhs) {
			// Arguments are swapped so the larger dateAdded sorts first, newest first.
			return Long.valueOf(rhs.dateAdded).compareTo(lhs.dateAdded);
		}
	};

	public static final Comparator<ScanEntry> BY_TITLE = new Comparator<ScanEntry>() {
		@Override
		public int compare(ScanEntry lhs, ScanEntry rhs) {
			return lhs.title.compareTo(rhs.title);
		}
	};

	public static final Comparator<ScanEntry> BY_ORDER = new Comparator<ScanEntry>() {
		@Override
		public int compare(ScanEntry lhs, ScanEntry rhs) {
			return Long.valueOf(lhs.order).compareTo(Long.valueOf(rhs.order));
		}
	};

	public String title;
	public Uri uri;
	public String name;
	public long dateAdded;
	public long dateModified;
	public int quality;
	public int rowId;
	public int type;
	public int order;
	public boolean selected;
	public double cropX;
	public double cropY;
}
