package app.scan;

import android.widget.AbsListView;

import com.teltator.android.droidscanbase.GridItemView;

/**
 * A grid cell that loads its thumbnail into an item view and supplies its layout params and the
 * screen density.
 */
public interface GridCell {
    void loadThumbnail(GridItemView imageview);
    AbsListView.LayoutParams getLayoutParams();
    float getDensity();
}
