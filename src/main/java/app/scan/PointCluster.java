/*
 * Groups points lying near one line and fits that line, so clusters can be grown point by point,
 * merged and ranked. addPoint accepts a point only when its distance to the fitted line is below
 * the tolerance, and the first two points are always accepted. computeBounds refits lazily: any
 * change sets dirty, and the next call rebuilds the line equation and the axis edge and caches
 * them. Clusters rank by size, largest first, or by the ratio of radial to angular variance, which
 * is cached once computed.
 */
package app.scan;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;

public class PointCluster implements Comparable<Object> {
	/**
	 * Sorts the largest clusters first.
	 */
	public static final Comparator<PointCluster> BY_SIZE = new Comparator<PointCluster>() {
		   @Override
		    public int compare(PointCluster cluster1, PointCluster cluster2) {
		        return cluster1.compareBySize(cluster2);
		    }
		};
				
	/**
	 * Sorts by ascending ratio; each comparison fills cachedRatio on both clusters if it is
	 * missing.
	 */
	public static final Comparator<PointCluster> BY_RATIO = new Comparator<PointCluster>() {
		   @Override
		    public int compare(PointCluster cluster1, PointCluster cluster2) {
		        return cluster1.compareByRatio(cluster2);
		    }
		};
		
	public final Point origin;
	public final ArrayList<Point> points;
	public final ArrayList<ScoredIntersection> segments;
	public final float tolerance;
	/**
	 * Set whenever points change, and cleared by computeBounds.
	 */
	public boolean dirty;
	public LinearEquation bounds = null;
	public Edge axis = null;
	public Float cachedRatio = null;
	/**
	 * Rotation by the negated axis angle about the axis midpoint, and its inverse; both are
	 * rewritten by each refit of three or more points.
	 */
	public final Matrix forwardMatrix = new Matrix();
	public final Matrix inverseMatrix = new Matrix();
	
	public LinearEquation computeBounds() {
		// Returns the cached line while no point has changed since the last fit.
		if (!dirty) return bounds;
		
		final int pointCount = points.size();
		
		// Fewer than two points define no line, so bounds and axis are left null.
		if (pointCount == 0 || pointCount == 1) {
			bounds = null;
			axis = null;
		}
		else if (pointCount == 2) {
			Point.sortByQuadrant(points, origin);
			final Point pa = points.get(0);
			final Point pb = points.get(1);
			bounds = LinearEquation.fromPoints(pa.x, pa.y, pb.x, pb.y);
			axis = new Edge(pa, pb);
			axis.offset = points.size();
		}
		else {
			Point.sortByQuadrant(points, origin);
			
			// The maxima start at -1, so coordinates are expected to be non-negative.
			float xMin = Float.MAX_VALUE, xMax = -1, yMin = Float.MAX_VALUE, yMax = -1;
			ArrayList<Point> mmBoxPts = new ArrayList<Point>();
			
			for (Point pt : points) {
				if (pt.x < xMin) xMin = pt.x;
				if (pt.y < yMin) yMin = pt.y;
				if (pt.x > xMax) xMax = pt.x;
				if (pt.y > yMax) yMax = pt.y;
			}
			// Keeps the first two bounding-box corners that are actual points: points (0,0), (5,5)
			// and (2,1) give corners (0,0) and (5,5). Without two such corners, the first and last
			// points in quadrant order are used.
			for (Point corner : new Point[] {
				new Point(xMin, yMin), 
				new Point(xMin, yMax), 
				new Point(xMax, yMin), 
				new Point(xMax, yMax), }) 
			{
				for (Point pt : points) {
					if (corner.x == pt.x && corner.y == pt.y) {
						mmBoxPts.add(corner);
						break;
					}
				}
				if (mmBoxPts.size() == 2) {
					break;
				}
			}
			Point pa, pb;
			if (mmBoxPts.size() == 2) {
				pa = mmBoxPts.get(0);
				pb = mmBoxPts.get(1);
			}
			else {
				pa = points.get(0);
				pb = points.get(points.size()-1);
			}
			axis = new Edge(pa, pb);
			axis.offset = points.size();
			
			// Rotating the points about the axis midpoint lets an axis-aligned box measure their
			// spread along and across the axis.
			final Point mpt = Point.midpoint(pa, pb);
			final float diffAngle = (float) a.b.i.a.Helpers.toDegrees(-axis.angle);
			forwardMatrix.setRotate(diffAngle, mpt.x, mpt.y);
			inverseMatrix.setRotate(-diffAngle, mpt.x, mpt.y);
			
			final float[] ptList = Point.listToFloats(points);
			forwardMatrix.mapPoints(ptList);

			RectF rect = new RectF();
			Path path = new Path();
			path.moveTo(ptList[0], ptList[1]);
			// The path through the rotated points serves only to get their bounding rectangle.
			for (int i=2 ; i<ptList.length ; i+=2) {
				path.lineTo(ptList[i], ptList[i+1]);
			}
			path.computeBounds(rect, true);
			
			final float[] corners = new float[] {
				rect.left,  rect.top,
				rect.right, rect.top,
				rect.right, rect.bottom,
				rect.left,  rect.bottom,
			};
			
			final float width = Angles.distance(corners[0], corners[1], corners[2], corners[3]);
			final float height = Angles.distance(corners[2], corners[3], corners[4], corners[5]);
			float[] pts2 = new float[] { 0, 0, 0, 0 };
			// Centroid of the rotated points; ptList.length / 2 is the point count.
			final float[] center = new float[] { 0f, 0f };
			for (int i=0 ; i<ptList.length ; i+=2) {
				center[0] += ptList[i+0];
				center[1] += ptList[i+1];
			}
			center[0] /= ptList.length / 2;
			center[1] /= ptList.length / 2;
			// The fitted segment runs through the centroid along the box's longer side. A 10 by 2
			// box, for example, gives a horizontal segment from its left edge to its right edge at
			// the centroid's y.
			if (width > height) {
				pts2[0] = corners[0];
				pts2[1] = center[1];
				pts2[2] = corners[2];
				pts2[3] = center[1];
			}
			else {
				pts2[0] = center[0];
				pts2[1] = corners[1];
				pts2[2] = center[0];
				pts2[3] = corners[5];			
			}
			// Maps the segment back to the original frame, where it becomes both the line equation
			// and the axis endpoints.
			inverseMatrix.mapPoints(pts2);
			bounds = LinearEquation.fromPoints(pts2);
			axis.startX = pts2[0];
			axis.startY = pts2[1];
			axis.endX   = pts2[2];
			axis.endY   = pts2[3];
			axis.computeAngle();
		}
		
		// Cleared in every branch, so one or no point also caches a null line.
		dirty = false;
		return bounds;		
	}
	
	public boolean fitsPoint(final Point pi) {
		// With fewer than two points there is no line yet, so any point fits.
		if (points.size() == 0) {
			return true;
		}
		if (points.size() == 1) {
			return true;
		}
		LinearEquation lineEq = computeBounds();
		final double distance = Math.abs(lineEq.coefA * pi.x 
			+ lineEq.coefB * pi.y + lineEq.coefC);
		final double lenLineEq = Math.sqrt(lineEq.coefA * lineEq.coefA
			+ lineEq.coefB * lineEq.coefB);
		// Perpendicular distance |Ax+By+C|/sqrt(A²+B²); a line with A and B both zero gives
		// MAX_VALUE, so nothing fits it. The line x=0 (A=1, B=0, C=0) and the point (3,4) give 3.
		final float lineDistance = (float) ((lenLineEq == 0) ? 
				Float.MAX_VALUE : distance / lenLineEq);
		if (lineDistance < tolerance) {
			return true;
		}

		return false;
	}
	
	public PointCluster(float tol, Point ref) {		
		tolerance = tol;
		points = new ArrayList<Point>();
		origin = ref;
		segments = new ArrayList<ScoredIntersection>();
		bounds = null;
		axis = null;
		cachedRatio = null;
		dirty = true;
	}
	
	public int compareBySize(Object obj) {
		PointCluster other = (PointCluster) obj;
		Integer a = points.size();
		Integer b = other.points.size();
	    return b.compareTo(a);
	}
	
	/**
	 * Appends all of the other cluster's points without a fit test; a null cluster or point list
	 * is ignored.
	 */
	public void mergeFrom(PointCluster other) {
		if (other != null && other.points != null) {
			points.addAll(other.points);
		    dirty = true;
		}
	}
	
	/**
	 * Adds the point only if it fits; the line is refit lazily on the next check.
	 */
	public boolean addPoint(Point pi) {
		if (fitsPoint(pi)) {
			points.add(pi);
		    dirty = true;
		    return true;
		}
		return false;
	}
	
	/**
	 * A zero angular variance gives MAX_VALUE, placing that cluster after any finite ratio.
	 */
	public int compareByRatio(Object obj) {
		PointCluster other = (PointCluster) obj;
		if (cachedRatio == null) {
			final float angleVar = Point.angleVariance(points, origin);
			final float radialVar = Point.radialVariance(points);
			if (angleVar == 0) {
				cachedRatio = Float.MAX_VALUE;
			}
			else {
				cachedRatio = radialVar / angleVar;
			}
		}
		if (other.cachedRatio == null) {
			final float angleVar = Point.angleVariance(other.points, other.origin);
			final float radialVar = Point.radialVariance(other.points);
			if (angleVar == 0) {
				other.cachedRatio = Float.MAX_VALUE;
			}
			else {
				other.cachedRatio = radialVar / angleVar;
			}
		}
	    return cachedRatio.compareTo(other.cachedRatio);
	}

	/**
	 * The natural order is by size, largest first.
	 */
	@Override
	public int compareTo(Object obj) {
		return compareBySize(obj);
	}

	/**
	 * Returns the count as a float, or 0 when the list is null.
	 */
	public float pointCount() {
		return points == null ? 0 : points.size();
	}
		
}
