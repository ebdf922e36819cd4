/*
 * When run, marks the single GridItemView given at construction as not selected. The view
 * reference cannot change once it is set.
 */
package app.scan;

import com.teltator.android.droidscanbase.GridItemView;

public class ItemDeselectRunnable implements Runnable {
  public final GridItemView itemView;

  public ItemDeselectRunnable(ScanGalleryFragment fragment, GridItemView itemView) {
    this.itemView = itemView;
  }

  @Override
  public void run() {
    itemView.setSelected(false);
  }
}
