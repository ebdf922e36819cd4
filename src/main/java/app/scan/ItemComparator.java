package app.scan;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final Point m_centroid;

    @Override
    public int compare(Object o1, Object o) {
        // The second object calls compareByAngle with the first, both measured around m_centroid.
        return  ((Point)o).compareByAngle((Point)o1,
                m_centroid.x, m_centroid.y);

    }

    public ItemComparator(Point centroid) {
        m_centroid = centroid;
    }

}
