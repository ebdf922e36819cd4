package app.scan;

import android.widget.AbsListView;

import com.teltator.android.droidscanbase.GridItemView;

/**
 * A grid cell that binds its image into an item view and supplies its layout params and aspect
 * ratio.
 */
public interface GridCell {
    void bindImage(GridItemView imageview);
    AbsListView.LayoutParams createLayoutParams();
    float getAspectRatio();
}
