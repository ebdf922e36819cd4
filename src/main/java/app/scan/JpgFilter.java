/*
 * Accepts only names ending in lowercase ".jpg"; the directory argument is ignored.
 */
package app.scan;

import java.io.File;
import java.io.FilenameFilter;

public class JpgFilter implements FilenameFilter {

	public JpgFilter(FileListLoader loader) {
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".jpg");
	}

}
