package app.scan;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final Point centroid;

    @Override
    public int compare(Object o1, Object o) {
        // The second object calls compareByAngle with the first, both measured around centroid.
        return  ((Point)o).compareByAngle((Point)o1,
                centroid.x, centroid.y);

    }

    public ItemComparator(Point centroid) {
        this.centroid = centroid;
    }

}
