/*
 * Orders files newest first by comparing their last-modified times; FileListLoader uses it to sort
 * the images it lists.
 */
package app.scan;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator { 

  @Override
  public int compare(Object o1, Object o2)  {
	
	final File file1 = (File) o1;
	final File file2 = (File) o2;
	final Long date1 = file1.lastModified();
	final Long date2 = file2.lastModified();
	
    // The operands are reversed so later times sort earlier, and equal times give 0.
    return date2.compareTo(date1);
  }  

  public FileDateComparator(FileListLoader loader) {
  }

}
