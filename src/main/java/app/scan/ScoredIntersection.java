/*
 * Finds and ranks the points where the bounding lines of two point clusters cross.
 * findIntersections intersects the bounds of each cluster pair, keeps crossings at a near-right
 * angle that lie not far beyond the image border as seen from a reference point, and sets the
 * others aside; getScore rates each one and BY_SCORE orders them best first. Building an instance
 * also appends it to both clusters' segments lists, which the context term of getScore counts, so
 * the instances built so far shape later scores.
 */
package app.scan;

import app.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ScoredIntersection implements ImageAdjustments {
	public final int width;
	public final int height;
	public final PointCluster start;
	public final PointCluster end;
	public Point point;

	/**
	 * Every instance, accepted or rejected, registers itself with both clusters; building two for
	 * the same pair counts twice.
	 */
	public ScoredIntersection(PointCluster start, PointCluster end, Point point, Point reference, int width,
					int height) {
		this.start = start;
		this.end = end;
		this.point = point;
		this.reference = reference;
		this.width = width;
		this.height = height;

		start.segments.add(this);
		end.segments.add(this);
	}

	@Override
	public double getScore() {

		ColorSegmenter.log.log(-1, String.format("scoring intersection at (%4.2f, %4.2f)", point.x, point.y));

		double endiness = // 0 to 1
						// distanceMinimization
						(start.axis.distanceTo(point) + end.axis.distanceTo(point)) * 0.5;

		double proximity = // 0 to 1
						// startProximity + endProximity
						(start.axis.scoreWithLimit(point, width) + end.axis.scoreWithLimit(point, width)) * 0.5;

		// Each cluster contributes its point count over 40, averaged and not clamped: 20 and 60
		// points give 1.0, 80 and 40 give 1.5; a null list counts as 0.
		double size = // 0 to 1
						(((start.points != null ? start.points.size() / 40.0f : 0)
										+ (end.points != null ? end.points.size() / 40.0f : 0)) * 0.5);

		// Bounds are exclusive, so a point on the image edge, such as x == 0, scores 0.
		double onScreen = // 0 or 1
						((point != null && point.x > 0 && point.x < width && point.y > 0 && point.y < height) ? 1f
										: 0f);

		// With a the angle between the bounds in radians, this is 1 - min(|pi/2 - a|, pi/2) /
		// (pi/2): a right angle gives 1, pi/4 or 3pi/4 give 0.5, parallel lines give 0.
		double coangle = // 0 to 1
						// divergence from pi / 2
						(1.0 - (Math.min(
										Math.abs(Math.PI * 0.5 - (float) GeometryUtils.angleBetween(
														start.computeBounds(), end.computeBounds(), reference)[0]),
										Math.PI * 0.5) / (Math.PI * 0.5)));

		// The counts include this instance, so 1 means each cluster also meets at least one other
		// built intersection, accepted or rejected.
		double context = // 0 or 1
						(start.segments.size() >= 2 && end.segments.size() >= 2 ? 1f : 0f);

		double centrism = 0f; // 0 to 1
		if (start.axis != null && end.axis != null) {
			// From each axis the endpoint farther from the point is kept; the line joining those
			// two is crossed with the line from the point to start.origin, giving z.
			Point[] rect = { start.axis.getStart(), start.axis.getEnd(),
							end.axis.getStart(),
							end.axis.getEnd() };
			float[] distances = { point.distanceTo(rect[0]), point.distanceTo(rect[1]),
							point.distanceTo(rect[2]), point.distanceTo(rect[3]) };
			rect[0] = (distances[1] > distances[0] ? rect[1] : rect[0]);
			rect[2] = (distances[3] > distances[2] ? rect[3] : rect[2]);
			Edge thisLine = new Edge(rect[0], rect[2]);
			Edge thatLine = new Edge(point, start.origin);

			float[] projectionPoint = GeometryUtils.intersect(thisLine, thatLine);
			Point z = new Point(projectionPoint);

			distances[0] = start.origin.distanceTo(point);
			distances[1] = start.origin.distanceTo(z);

			// Centrism is 1 when the point lies at least as far from start.origin as z, else 0.
			if (distances[0] < distances[1]) {
				centrism = 0f;
			} else if (distances[0] >= distances[1]) {
				centrism = 1f;
			} else {

				float segmentMiddleX = (thisLine.startX + thisLine.endX) / 2;
				float segmentMiddleY = (thisLine.startY + thisLine.endY) / 2;
				float distX = Math.abs(segmentMiddleX - z.x);
				float distY = Math.abs(segmentMiddleY - z.y);
				float distance = (float) Math.sqrt((distX * distX) + (distY * distY));
				centrism = 1f - (Math.min(distance, thisLine.length() * 0.5f) / (thisLine.length() * 0.5f));
			}
		}

		double nonsplit = // 0 or 1
						0f;
		if (start.axis != null && end.axis != null) {

			float thisDimension = start.axis.length();
			float thatDimension = end.axis.length();

			PointCluster largerCluster = (thisDimension > thatDimension ? start : end); // the larger one
			PointCluster smallerCluster = (thatDimension > thisDimension ? start : end); // the smaller one

			float largerClusterLength = largerCluster.axis.length();
			float smallerClusterLength = smallerCluster.axis.length();

			// Each early case sets 1: a larger axis under a quarter of the height, a point the
			// larger cluster does not fit, a point on an axis end, or one farther than the axis
			// length from either end.
			if (largerClusterLength / height < 0.25) {
				nonsplit = 1f;
			} else if (!largerCluster.fitsPoint(point)) {
				nonsplit = 1f;
			} else {
				float distanceToStart = point.distanceTo2(largerCluster.axis.startPoint);
				float distanceToEnd = point.distanceTo2(largerCluster.axis.endPoint);

				if (distanceToStart == 0 || distanceToEnd == 0) {
					nonsplit = 1f;
				} else if (distanceToStart > largerClusterLength || distanceToEnd > largerClusterLength) {
					nonsplit = 1f;
				} else {
					// Near-to-far ratio of the distanceTo2 values: 10 and 50 give 0.2, so nonsplit
					// is 1; 30 and 40 give 0.75, so 0, with the point well inside the axis.
					float ratio = distanceToStart / distanceToEnd;
					ratio = (ratio > 1f ? 1f / ratio : ratio);
					nonsplit = (ratio > 0.25 ? 0f : 1f);
				}
			}
		}

		ColorSegmenter.log.log(-1, String.format("endiness  =  (%4.2f)", endiness));
		ColorSegmenter.log.log(-1, String.format("proximity =  (%4.2f)", proximity));
		ColorSegmenter.log.log(-1, String.format("size      =  (%4.2f)", size));
		ColorSegmenter.log.log(-1, String.format("on screen =  (%4.2f)", onScreen));
		ColorSegmenter.log.log(-1, String.format("coangle   =  (%4.2f)", coangle));
		ColorSegmenter.log.log(-1, String.format("context   =  (%4.2f)", context));
		ColorSegmenter.log.log(-1, String.format("centrism  =  (%4.2f)", centrism));
		ColorSegmenter.log.log(-1, String.format("nonsplit  =  (%4.2f)", nonsplit));

		// Zero weights drop proximity, context, centrism and nonsplit, so only the four terms
		// weighted 50 count: all four at 1 give sqrt(4 * 2500) = 100, and an off-screen point with
		// the rest at 1 gives about 86.6.
		double score = Math.sqrt(
						((50 * endiness) * (50 * endiness)) +
										((0 * proximity) * (0 * proximity)) +
										((50 * size) * (50 * size)) +
										((50 * coangle) * (50 * coangle)) +
										((0 * context) * (0 * context)) +
										((0 * centrism) * (0 * centrism)) +
										((0 * nonsplit) * (0 * nonsplit)) +
										((50 * onScreen) * (50 * onScreen)));

		ColorSegmenter.log.log(-1, String.format("final     =  (%8.2f)", score));

		return score;
	}

	public static List<ScoredIntersection>[] findIntersections(List<PointCluster> clusters, Point reference, int width,
					int height) {
		// Returned as a two-element array: index 0 accepted, index 1 rejected.
		List<ScoredIntersection> intersections = new ArrayList<>();
		List<ScoredIntersection> rejects = new ArrayList<>();

		final LinearEquation[] boundaryLines = ColorSegmenter.boundaryLines(width, height);

		for (int[] pair : ColorSegmenter.upperPairs(clusters.size())) {

			PointCluster q = clusters.get(pair[0]);
			PointCluster p = clusters.get(pair[1]);

			float[] pt = GeometryUtils.intersect(q.computeBounds(), p.computeBounds());
			if (pt == null) {
				ColorSegmenter.log.log(-1, "enumerate intersections: intersection failed with pt == null");
			}

			if (pt != null) {
				Point o = new Point(pt);

				// Only angles whose absolute value lies strictly between pi/4 and 3pi/4 pass: 1.2
				// radians passes, 0.7 does not.
				double coangle = Math
								.abs((float) GeometryUtils.angleBetween(q.computeBounds(), p.computeBounds(), reference)[0]);
				boolean valid = true;
				float polar = 0;
				float excess = 1;

				valid = valid && (coangle > Math.PI / 4.0);
				valid = valid && (coangle < 0.75 * Math.PI);

				if (valid) {
					// nearest crossing of the ray towards the reference with the image boundary
					LinearEquation ray = LinearEquation.fromPoints(o.x, o.y, reference.x, reference.y);
					Point closest = null;
					float minimal = Float.MAX_VALUE;
					for (LinearEquation bound : boundaryLines) {
						float[] vertex = GeometryUtils.intersect(ray, bound);

						if (vertex != null) {
							Point c = new Point(vertex);
							float distance = o.distanceTo2(c);

							if (distance < minimal) {
								minimal = distance;
								closest = c;
							}
						}
					}

					float[] referencePolarCoords = o.polarFrom(reference.x, reference.y);
					polar = referencePolarCoords[1];

					float[] vertexPolarCoords = closest.polarFrom(reference.x, reference.y);
					// Compares the second polarFrom component of o with that of the boundary
					// crossing, both taken from the reference; 1.5 or more rejects, so 300 against
					// 250 gives 1.2 and is kept.
					excess = polar / vertexPolarCoords[1];

					valid = (excess < 1.5f);

					if (valid) {
						intersections.add(new ScoredIntersection(q, p, o, reference, width, height));
					}
				}

				// Pairs failing either test still become instances in rejects, so they too
				// register in their clusters' segments.
				if (!valid) {
					ColorSegmenter.log.log(-1,
									String.format(
													Locale.getDefault(),
													"enumerate intersections: intersection failed with (coangle, polar, excess) = (%4.2f, %4.2f, %4.2f)",
													57.29577951308232 * coangle, polar, excess));
					rejects.add(new ScoredIntersection(q, p, o, reference, width, height));
				}
			}
		}

		return new List[] { intersections, rejects };
	}

	public float distanceTo(Object obj) {
		ScoredIntersection rhs = (ScoredIntersection) obj;
		return point.distanceTo(rhs.point);
	}

	public static final Comparator<ScoredIntersection> BY_SCORE = new Comparator<ScoredIntersection>() {
		@Override
		public int compare(ScoredIntersection lhs, ScoredIntersection rhs) {
			return lhs.compareScore(rhs);
		}
	};

	/**
	 * Higher score sorts first, so BY_SCORE orders best first. Both scores are recomputed on every
	 * comparison.
	 */
	public int compareScore(ScoredIntersection rhs) {
		Double score = getScore();
		return Double.valueOf(rhs.getScore()).compareTo(score);
	}

	public Point reference;

	/* ImageAdjustments implementation */
	@Override
	public void setPoint(Point filter) {
		point = filter;
	}

	@Override
	public Point getPoint() {
		return point;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by freshly computed score alone, so intersections at different points with
		// equal scores are equal; an argument of another class makes the cast throw
		// ClassCastException.
		ScoredIntersection that = (ScoredIntersection) obj;
		return compareScore(that) == 0;
	}
}
