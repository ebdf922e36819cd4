/*
 * Identifies an image by its id and uri and keeps a selection flag; matches compares those two
 * keys against a grid item.
 */
package app.scan;

import android.net.Uri;

import com.teltator.android.droidscanbase.GridItemView;

public class ImageRecord {
    public Uri uri;

    public static boolean matches(ImageRecord image, GridItemView item){
        return image.imageId == item.itemId && image.uri.equals( item.uri );
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof ImageRecord)) {
            return false;
        }

        ImageRecord other = (ImageRecord) object;
        return (this.imageId == other.imageId &&
               (this.uri == null ? other.uri == null : this.uri.equals(other.uri)));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves and combines it with
        // the uri hash, so equal records hash alike.
        return 31 * (527 + (int) (imageId ^ (imageId >>> 32)))
                  + (uri == null ? 0 : uri.hashCode());
    }

    public boolean selected = false;
    public long imageId;
}
