/*
 * Does plane geometry on lines kept as Ax+By+C=0: it projects a point onto a line, intersects two
 * lines or two edges, and measures the angle between two line directions oriented around a
 * reference point. angleBetween depends on direction, which depends on project, and
 * computeCentroid forwards to Helpers.centroid.
 */
package app.geometry;

import app.scan.Edge;
import app.scan.LinearEquation;
import app.scan.Point;

/**
 * Line geometry for the corner detection. Lines are Ax+By+C=0 (LinearEquation).
 */
public class GeometryUtils {

	/** The foot of the perpendicular from p onto the line. */
	public static Point project(Point p, LinearEquation l) {
		// d scales the normal (A,B) so that subtracting it lands on the line, e.g. for x-2=0 (A=1,
		// B=0, C=-2) and p=(5,3), d=3 and the foot is (2,3).
		final float d = (l.coefA * p.x + l.coefB * p.y + l.coefC) / (l.coefA * l.coefA + l.coefB * l.coefB);
		return new Point(p.x - l.coefA * d, p.y - l.coefB * d);
	}

	/** {x, y} where the two lines cross, or null when they are parallel. */
	public static float[] intersect(LinearEquation l, LinearEquation m) {
		// Uses Cramer's rule. Only an exact zero counts as parallel, so nearly parallel lines give
		// very large coordinates, e.g. x=1 and y=2 give det 1 and the point (1,2).
		final float det = l.coefA * m.coefB - m.coefA * l.coefB;
		if (det == 0) {
			return null;
		}
		return new float[] { (l.coefB * m.coefC - m.coefB * l.coefC) / det,
				(m.coefA * l.coefC - l.coefA * m.coefC) / det };
	}

	/** Where the lines through the two edges cross, or null when they are parallel. */
	public static float[] intersect(Edge e, Edge f) {
		return intersect(LinearEquation.fromPoints(e.startX, e.startY, e.endX, e.endY),
				LinearEquation.fromPoints(f.startX, f.startY, f.endX, f.endY));
	}

	/**
	 * [0] is the angle in radians (0..pi) between the directions of the two lines, each direction
	 * taken counterclockwise around the reference point (y up).
	 */
	public static double[] angleBetween(LinearEquation l, LinearEquation m, Point reference) {
		final double[] u = direction(l, reference);
		final double[] v = direction(m, reference);
		// The dot product is clamped because rounding can push it just past ±1, where acos returns
		// NaN.
		return new double[] { Math.acos(Math.max(-1, Math.min(1, u[0] * v[0] + u[1] * v[1]))) };
	}

	/** Unit direction (B, -A), turned to run counterclockwise around the reference point. */
	static double[] direction(LinearEquation l, Point reference) {
		final double len = Math.hypot(l.coefA, l.coefB);
		// (B,-A) is perpendicular to the normal (A,B), so it runs along the line. A reference
		// point on the line gives a zero cross product and no flip.
		double dx = l.coefB / len, dy = -l.coefA / len;
		final Point foot = project(reference, l);
		// cross product of (foot - reference) and the direction, with y flipped to point up
		if ((foot.x - reference.x) * -dy - (reference.y - foot.y) * dx < 0) {
			dx = -dx;
			dy = -dy;
		}
		return new double[] { dx, dy };
	}

	/** Mean of the points. */
	public static Point computeCentroid(Point[] points) {
		return a.b.i.a.Helpers.centroid(points);
	}
}
