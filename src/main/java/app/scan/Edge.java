/*
 * Stores a line segment as endpoint coordinates, derives its angle at construction and scores how
 * close a point lies to it; compareTo sorts longer edges first. getStart and getEnd refill and
 * return the same two Point objects, so a caller holding one sees it change on the next call.
 */
package app.scan;

public class Edge implements Comparable<Object> {
	public final Point startPoint;
	public final Point endPoint;
	public float startX, startY, endX, endY, angle, offset;

	public Edge( Point start, Point end ) {
		super();
		startPoint = new Point(0, 0);
		endPoint = new Point(0, 0);
		startX = start.x;
		startY = start.y;
		endX = end.x;
		endY = end.y;
		computeAngle();
	}

	public float distanceTo( final Point p ) {
		Point start = new Point(startX, startY);
		Point end = new Point(endX, endY);
		float len1 = p.distanceTo( start );
		float len2 = p.distanceTo( end );
		float len = start.distanceTo( end );
		len *= 1.05f;
		len1 = Math.min( len1, len2 );
		len1 = Math.min( len1, len );

		// The nearest endpoint distance, capped at 1.05 times the length, gives a score from 0 to
		// 1: length 10 and nearest end 2.1 give 1 - 2.1/10.5 = 0.8.
		len = 1 - len1 / len;
		return len;
	}

	public Point getEnd() {
		endPoint.x = endX;
		endPoint.y = endY;
		return endPoint;
	}

	public Point getStart() {
		startPoint.x = startX;
		startPoint.y = startY;
		return startPoint;
	}

	public float length() {
		float deltaX = Math.abs(endX - startX);
		float deltaY = Math.abs(endY - startY);
		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public float scoreWithLimit(Point p, int maxDistance) {
		Point start = new Point(startX, startY);
		Point end = new Point(endX, endY);
		final float leeway = 1.05f;

		float dist1 = p.distanceTo(start);
		float dist2 = p.distanceTo(end);

		/*
		 * Some "leeway" is allowed in the length of the segment; a point
		 * within that length of both ends scores fully.
		 */
		float len = start.distanceTo(end);
		len *= leeway;

		// Otherwise the nearer end counts, capped at maxDistance: with maxDistance 20 and nearest
		// end 5 the score is 1 - 5/20 = 0.75.
		if( dist1 > len || dist2 > len ){
			dist1 = Math.min( dist1, dist2 );
			dist1 = Math.min( dist1, maxDistance );
		} else {
			dist1 = 0;
		}

		len = dist1 / maxDistance;
		len = 1 - len;

		return len;
	}

	public void computeAngle() {
		final float deltaX = endX - startX;
		final float deltaY = endY - startY;

		angle = (float) Math.atan2(deltaY, deltaX);
	}

	@Override
	public int compareTo(Object o) {
		Edge other = (Edge) o;
		float len1 = length();
		float len2 = other.length();

		if (len1 > len2) {
			return -1;
		} else if (len1 < len2) {
			return 1;
		}

		return 0; // equal lengths
	}
}
