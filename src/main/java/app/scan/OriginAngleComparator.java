/*
 * Sorts Point objects around a fixed origin through the raw Comparator interface, and leaves the
 * actual ordering to Point.compareByAngle.
 */
package app.scan;

import java.util.Comparator;

/**
 *  A comparator that orders two points (Point objects) relative to
 *  a reference point.
 */
public final class OriginAngleComparator implements Comparator {

    /**
     * The origin is fixed at construction, so one comparator orders every pair of a sort
     * consistently.
     */
    public final float originX;
    public final float originY;

    /**
     *   Construct an OriginAngleComparator object
     * @param  refX  is the X coordinate of a reference point
     * @param  refY  is the Y coordinate of a reference point
     */
    public OriginAngleComparator( float refX, float refY) {
        originX = refX;
        originY = refY;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        // A non-Point argument throws ClassCastException here.
        Point p1 = (Point)o1;
        Point p2 = (Point)o2;
        // p2 is the receiver, so the two arguments trade roles in compareByAngle.
        return (p2.compareByAngle(p1, originX, originY));
    }

}
