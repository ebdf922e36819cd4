/*
 * Orders points around a fixed center by delegating to Point.compareByAngle with the arguments
 * swapped, reversing its order.
 */
package app.scan;

import java.util.Comparator;

public final class AngleComparator implements Comparator {
	public AngleComparator(Point center) {
		this.center = center;
	}
	@Override
	public int compare(Object lhs, Object rhs) {
		Point p1 = (Point) lhs;
		Point p2 = (Point) rhs;

		return p2.compareByAngle(p1, center.x, center.y);
	}
	public final Point center;
}
