/*
 * Computes the mean point of a point set, sorts a uri by scheme and by its folder against the
 * app's import and output folders, names and shares uris, colours a snackbar, bounds a line
 * crossing, and throws on broken preconditions. The methods share no state and work only on their
 * arguments. crossingWithin builds on GeometryUtils.intersect, while GeometryUtils.computeCentroid
 * calls back into centroid here.
 */
package a.b.i.a;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.geometry.GeometryUtils;
import app.scan.Angles;
import app.scan.Edge;
import app.scan.Point;

/**
 * The app's static helpers.
 */
public class Helpers {

    /** Centroid: the mean x and mean y of the points. */
    public static Point centroid(List<Point> points) {
        // The list is copied into an array so that both overloads run through one summing loop.
        return centroid(points.toArray(new Point[0]));
    }

    /**
     * Sums the coordinates and divides by the count, e.g. (0,0), (2,0), (2,4) gives (4/3, 4/3).
     * With no points, the float division of 0 by 0 yields NaN coordinates instead of throwing.
     */
    public static Point centroid(Point[] points) {
        float x = 0, y = 0;
        for (Point p : points) {
            x += p.x;
            y += p.y;
        }
        return new Point(x / points.length, y / points.length);
    }

    /**
     * Uri class: 0 a MediaStore content uri, 1 a file elsewhere (used in place), 2 another content
     * uri and 3 any other uri (both copied into importedDir), 4 a file in importedDir, 5 a file in
     * solveToDir; -1 for null.
     */
    public static int uriKind(Uri uri, Angles.PathConfig paths) {
        if (uri == null) return -1;
        // Only the scheme and authority decide content uris: authority "media" gives 0 and any
        // other provider gives 2.
        if ("content".equals(uri.getScheme())) return "media".equals(uri.getAuthority()) ? 0 : 2;
        // Any scheme other than file, or a file uri without a path, gives 3.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return 3;
        // File.equals compares the path strings and does not resolve them, so a folder spelled
        // differently (relative, or through a link) is not recognised as importedDir or
        // solveToDir.
        final File dir = new File(uri.getPath()).getParentFile();
        if (dir != null && dir.equals(paths.importedDir)) return 4;
        if (dir != null && dir.equals(paths.solveToDir)) return 5;
        // A file outside both app folders.
        return 1;
    }

    /** The file's name with extension: a file's last segment or the provider's display name; null if none. */
    public static String fileName(Uri uri, Activity activity, Angles.PathConfig paths) {
        if (uri == null) return null;
        return "content".equals(uri.getScheme()) ? Angles.getDisplayName(activity, uri) : uri.getLastPathSegment();
    }

    /** A uri other apps can read: content uris pass through, files go through the FileProvider; null if not shareable. */
    public static Uri shareableUri(Uri uri, Context ctx, Angles.PathConfig paths) {
        // Null and content uris are returned unchanged.
        if (uri == null || "content".equals(uri.getScheme())) return uri;
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException for a file outside the roots configured for that authority,
            // and that case becomes null here.
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Fallback for dialog ids the caller does not handle: there is no such dialog. */
    public static Dialog unhandledDialog(int id, Activity activity) {
        return null;
    }

    /** Sets a snackbar view's text and background colours. */
    public static void colorSnackbar(View snackbarView, int textColor, int backgroundColor) {
        snackbarView.setBackgroundColor(backgroundColor);
        ((TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(textColor);
    }

    /** Radians to degrees. */
    public static double toDegrees(double radians) {
        return Math.toDegrees(radians);
    }

    /** Where the lines through the two edges cross; null when parallel or beyond the limits. */
    public static float[] crossingWithin(Edge e1, Edge e2, int xLimit, int yLimit) {
        final float[] p = GeometryUtils.intersect(e1, e2);
        // The box is centred on the origin, e.g. with limits 100 and 50, (-100, 50) is kept and
        // (101, 0) gives null.
        if (p == null || Math.abs(p[0]) > xLimit || Math.abs(p[1]) > yLimit) return null;
        return p;
    }

    /** Throws NullPointerException for a null reference. */
    public static void checkNotNull(Object reference) {
        if (reference == null) throw new NullPointerException();
    }

    public static void checkNotNull(Object reference, Object message) {
        // String.valueOf turns a null message into the text "null".
        if (reference == null) throw new NullPointerException(String.valueOf(message));
    }

    /** Throws IllegalStateException when the state does not hold (DriveUploadRunnable). */
    public static void checkState(boolean state, Object message) {
        if (!state) throw new IllegalStateException(String.valueOf(message));
    }
}
