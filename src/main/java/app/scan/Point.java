/*
 * Holds a mutable 2D float point with helpers for distances, angles around a reference point, and
 * conversion between Point arrays or lists and flat x,y float arrays. Angles take the y difference
 * as reference minus point, so with a reference at (0,0) the point (1,-1) lies at π/4 in quadrant
 * 1. sortByQuadrant builds on quadrantFrom and compareByAngle to put a group of points, such as
 * corners, into angular order around a center. The variance helpers measure how spread out a group
 * is.
 */
package app.scan;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("unused")
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(float[] points) {
        this.x = points[0];
        this.y = points[1];
    }

    public float distanceTo(Point point) {
        float px = this.x - point.x;
        float py = this.y - point.y;

        return (float) Math.sqrt(px * px + py * py);
    }

    /**
     * Gives the same result as distanceTo, since squaring already drops the sign.
     */
    public float distanceTo2(Point point) {
        float px = Math.abs(this.x - point.x);
        float py = Math.abs(this.y - point.y);

        return (float) Math.sqrt(px * px + py * py);
    }

    /**
     * Returns {angle, radius}, using the same angle convention as angleFrom; atan2 keeps the angle
     * between -π and π.
     */
    public float[] polarFrom(float pointX, float pointY) {
        float py = pointY - this.y;
        float px = this.x - pointX;

        return new float[] {
            (float) Math.atan2(py, px),
            (float) Math.sqrt(py * py + px * px)
        };
    }

    public float angleFrom(float pointX, float pointY) {
        float px = this.x - pointX;
        float py = pointY - this.y;

        return (float) Math.atan2(py, px);
    }

    /**
     * Quadrant 1 covers angles from 0 up to π/2 and quadrant 2 covers angles up to π. Angles below
     * -π/2 are quadrant 3, and everything else, including -π/2 up to 0, is quadrant 4.
     */
    public int quadrantFrom(float pX, float pY) {
        float angle = angleFrom(pX, pY);

        if (angle >= 0 && angle < Math.PI / 2) {
            return 1;
        } else if (angle >= 0 && angle < Math.PI) {
            return 2;
        } else if (angle < -Math.PI / 2) {
            return 3;
        }

        return 4;
    }

    /**
     * Float.compareTo is used rather than a subtraction, so the result is -1, 0 or 1 and NaN sorts
     * last.
     */
    public int compareByAngle(final Object o, float pX, float pY) {
        final Point p2 = (Point) o;

        Float angle1 = angleFrom(pX, pY);
        Float angle2 = p2.angleFrom(pX, pY);

        return angle1.compareTo(angle2);
    }

    /**
     * Changes this point in place, unlike midpoint, which returns a new point.
     */
    public void averageWith(Point another) {
        x = (x + another.x) / 2;
        y = (y + another.y) / 2;
    }

    /**
     * Bounds are strict, so a point on any edge, such as x = 0 or x = width, counts as outside.
     */
    public boolean isInside(int width, int height) {
        return this.x > 0 && this.x < width && this.y > 0 && this.y < height;
    }

    /**
     * All three conversions write the same layout: x0, y0, x1, y1 and so on.
     */
    public static float[] listToFloats(List<Point> points) {
        float[] dst = new float[points.size() * 2];
        int positionIndex = 0;

        for (Point p : points) {
            dst[positionIndex] = p.x;
            dst[positionIndex + 1] = p.y;

            positionIndex += 2;
        }

        return dst;
    }

    public static float[] toFloatArray(final Point[] points) {
        float[] dst = new float[points.length * 2];

        for (int i = 0; i < points.length; i++) {
            dst[i * 2] = points[i].x;
            dst[i * 2 + 1] = points[i].y;
        }

        return dst;
    }

    public static float[] toFloatArray2(final Point[] points) {
        float[] dst = new float[points.length * 2];
        int pos = 0;

        for (final Point point : points) {
            dst[pos++] = point.x;
            dst[pos++] = point.y;
        }

        return dst;
    }

    /**
     * The points are copied into a new float array before mapPoints changes that array in place,
     * so the input points keep their values.
     */
    public static List<Point> transform(final Point[] points, final Matrix matrix) {
        float[] floats = toFloatArray2(points);
        matrix.mapPoints(floats);

        ArrayList<Point> transformed = new ArrayList<>();
        for (int i = 0; i < floats.length; i += 2) {
            transformed.add(new Point(floats[i], floats[i + 1]));
        }
        return transformed;
    }

    /**
     * Mean squared distance from the point that a.b.i.a.Helpers.centroid returns. With (0,0) and (2,0) and a
     * centroid of (1,0), the result is (1 + 1) / 2 = 1.
     */
    public static float radialVariance(List<Point> group) {
        float variance = 0;
        final Point centroid = a.b.i.a.Helpers.centroid(group);

        for (Point p : group) {
            variance += Math.pow(p.x - centroid.x, 2);
            variance += Math.pow(p.y - centroid.y, 2);
        }

        return variance / group.size();
    }

    /**
     * Each angle is converted from radians to degrees by 57.29578 before the population variance
     * is taken. Angles of 10 and 30 degrees give a mean of 20 and a variance of (100 + 100) / 2 =
     * 100.
     */
    public static float angleVariance(List<Point> group, Point center) {
        float variance = 0;
        float mean = 0;
        float[] degrees = new float[group.size()];

        for (int i = 0; i < group.size(); i++) {
            degrees[i] = group.get(i).angleFrom(center.x, center.y) * 57.29578f;
            mean += degrees[i];
        }

        mean /= group.size();

        for (float d : degrees) {
            variance += Math.pow(mean - d, 2);
        }

        return variance / group.size();
    }

    /**
     * Rewrites group in place with the same points in a new order. Within each quadrant, points
     * are sorted by ascending angle. The quadrants are then joined in an order that keeps the
     * sweep continuous: by default 3, 4, 1, 2, which runs upward from -π. When the occupied set
     * crosses the ±π boundary, as with quadrants 2 and 3 (mask 6), 2, 3 and 4 (mask 7), or 1, 2
     * and 3 (mask 14), the list starts before that boundary instead.
     */
    public static void sortByQuadrant(List<Point> group, Point center) {
        ArrayList<ArrayList<Point>> quadrants = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            quadrants.add(new ArrayList<Point>());
        }

        // With a null center, the center comes from a.b.i.a.Helpers.centroid over the same points.
        if (center == null) {
            center = a.b.i.a.Helpers.centroid(group);
        }

        // Bit mask of the occupied quadrants: 8 = first, 4 = second, 2 = third, 1 = fourth.
        int occupied = 0;

        for (Point p : group) {
            switch (p.quadrantFrom(center.x, center.y)) {
                case 1:
                    quadrants.get(0).add(p);
                    occupied |= 8;
                    break;
                case 2:
                    quadrants.get(1).add(p);
                    occupied |= 4;
                    break;
                case 3:
                    quadrants.get(2).add(p);
                    occupied |= 2;
                    break;
                case 4:
                    quadrants.get(3).add(p);
                    occupied |= 1;
                    break;
            }
        }

        for (ArrayList<Point> quadrant : quadrants) {
            if (quadrant.size() > 0) {
                // center is reassigned above, so the anonymous comparator needs this final copy.
                final Point origin = center;
                Collections.sort(quadrant, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Point p1 = (Point) o1;
                        Point p2 = (Point) o2;

                        return p1.compareByAngle(p2, origin.x, origin.y);
                    }
                });
            }
        }

        // Clearing is safe here because quadrantFrom returns only 1 to 4, so every point has
        // already been copied into one of the quadrant lists.
        group.clear();

        switch (occupied) {
            case 6:
                group.addAll(quadrants.get(1));
                group.addAll(quadrants.get(2));
                break;

            case 7:
                group.addAll(quadrants.get(1));
                group.addAll(quadrants.get(2));
                group.addAll(quadrants.get(3));
                break;

            case 14:
                group.addAll(quadrants.get(0));
                group.addAll(quadrants.get(1));
                group.addAll(quadrants.get(2));
                break;

            default:
                group.addAll(quadrants.get(2));
                group.addAll(quadrants.get(3));
                group.addAll(quadrants.get(0));
                group.addAll(quadrants.get(1));
                break;
        }
    }

    public static Point midpoint(Point p1, Point p2) {
        float mx = (p1.x + p2.x) / 2;
        float my = (p1.y + p2.y) / 2;

        return new Point(mx, my);
    }
}
