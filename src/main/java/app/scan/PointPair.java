/*
 * Pairs two points with a weight so that pairs sort by ascending weight.
 */
package app.scan;

public class PointPair implements Comparable {
	public Point first, second;
	public Float weight;
	
	@Override
	public int compareTo(Object obj) {
		PointPair other = (PointPair) obj;
		return weight.compareTo(other.weight);
	}

	public PointPair(final Point p1, final Point p2, final float w) {
		first = p1;
		second = p2;
		weight = w;
	}
}
