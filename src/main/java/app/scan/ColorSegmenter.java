/*
 * Finds the four corners of a page-like quadrilateral in a bitmap by thresholding color channels.
 * segmentImage renders the source into a square dim×dim buffer and ranks color channels on an 8×8
 * thumbnail by how much the center differs from the border. It then renders up to four chosen
 * channels into the ARGB components of the shared pixels array. For each component, buildHistogram
 * picks a threshold, four edge scans collect points where values cross it, PhotoCluster groups the
 * points into lines, and solveChannel intersects the lines into per-quadrant corners. Solutions
 * are scored, merged and sorted, and the best one's points are mapped back through inverseMatrix;
 * fixed corners stand in when no solution qualifies.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import app.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ColorSegmenter {

  /**
   * Shared by every instance; segmentImage clears its line lists and creates four new ones, one
   * per component slot.
   */
  public static final ColorSegmenter.DebugLog log = new ColorSegmenter.DebugLog();
  /**
   * Channels whose PhotoCluster produced at least two line groups; rebuilt on each segmentImage
   * call.
   */
  public ArrayList<PhotoCluster> segments;
  public int width;
  public int height;
  public int[] pixels;
  /**
   * Replaced by width / 40 once an image is loaded (dim 400 gives 10); it sets the spacing between
   * scan lines.
   */
  public float tolerance = 7.1f;
  /**
   * Each of these per-slot arrays is indexed by component slot as read by pixelComponent: 0 alpha,
   * 1 red, 2 green, 3 blue.
   */
  public final long[][] histograms = new long[4][];
  public final int[] troughs = new int[4];
  public final int[] lowEnds = new int[4];
  public final int[] highEnds = new int[4];
  public final float[] scales = new float[4];
  /**
   * Maps source-bitmap coordinates into the buffer; inverseMatrix maps found corners back to
   * source coordinates.
   */
  public Matrix imageMatrix;
  public Matrix inverseMatrix;
  /**
   * Up to four ColorSpace channel numbers rendered into the red, green, blue and alpha outputs in
   * that order; -1 marks an unused output.
   */
  public int[] channelOrder;
  /**
   * Component slots to segment; starts empty, so a call that never fills pixels scans no channel.
   */
  public Integer[] channelIds = new Integer[0];
  public List<ColorSegmenter.ColorSpace.ChannelStats> channelStats;

  public ColorSegmenter() {
  }

  /**
   * Counts one component over all pixels into 256 bins, finds the low and high ends of the
   * populated range, and derives a gain and a threshold trough for that slot. A bin counts as
   * populated when it holds more than 1/8 of the mean bin count; for 400×400 the mean is 625 and
   * the threshold 78.125.
   */
  public void buildHistogram(int slot)
  {
    int bins = 256;
    long[] histogram = new long[bins];
    float mean = (float) (width * height) / bins;
    float threshold = mean * 0.125f;

    Arrays.fill(histogram, 0);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int v = pixelComponent(x, y, slot);
        histogram[v] += 1;
      }
    }
    int i;
    // The low end is searched only in the lower half; if no bin there passes, lowEnds becomes 128.
    for (i = 0; i < bins / 2; i++) {
      if (histogram[i] > threshold) {
        break;
      }
    }
    lowEnds[slot] = i;
    // The high end is searched downward but not below max(lowEnd, 128); if nothing passes, the
    // loop ends one below that bound, so highEnd can fall below lowEnd.
    for (i = bins - 1; i >= Math.max(lowEnds[slot], bins / 2); i--) {
      if (histogram[i] > threshold) {
        break;
      }
    }
    highEnds[slot] = i;
    // Clamping the span to at least 1 keeps the gain finite when the ends meet or cross. Low 20
    // and high 240 give span 220 and scale 1.0.
    float span = Math.max(1f, highEnds[slot] - lowEnds[slot]);
    scales[slot] = 220.0f / span;
    histograms[slot] = histogram;
    // Writes a text histogram to the log, one line per bin.
    for (int j = 0; j < histogram.length; j++) {
      // one dash for every 16 pixels in the bin
      StringBuilder bar = new StringBuilder();
      for (long n = histogram[j] / 16L; n > 0L; n--) {
        bar.append("-");
      }
      log.log(slot, String.format("%d %s", j, bar.toString()));
    }
    float range = (highEnds[slot] - lowEnds[slot]);
    float dip = range / 8.0f;
    log.log(slot, String.format("calling method %d with lower end = %d, upper end = %d", 1, lowEnds[slot], highEnds[slot]));
    int trough =  (int) LumaCluster.findLumaThreshold(histograms[slot], slot, lowEnds[slot], highEnds[slot]);
    // When LumaCluster reports -1, the trough falls back to a quarter of the way up the range: low
    // 20, high 240 give range 220, dip 27.5 and trough 75.
    troughs[slot] = trough == -1 ? lowEnds[slot] + (int) (dip * 2.0f) : trough;
    log.log(slot, String.format("trough = %d for slot %d", troughs[slot], slot));
  }

  /**
   * Warps the quadrilateral given by extrema (x, y pairs, one point per pair) onto the whole
   * dim×dim square and keeps its pixels. Returns true without redrawing when pixels is already
   * set, and false with pixels still null when rendering throws. Only the slot-0 (alpha) histogram
   * is built here.
   */
  public boolean loadBitmap(Bitmap original, int dim, float[] extrema) {
    if (pixels != null) {
      return true;
    }
    width = dim;
    height = dim;
    imageMatrix = new Matrix();
    // setPolyToPoly takes the point count, which is half the number of floats in extrema.
    imageMatrix.setPolyToPoly(extrema, 0, new float[] { 0.0f, 0.0f,
        width, 0.0f, width, height, 0.0f, height }, 0, extrema.length >> 1);

    inverseMatrix = new Matrix();
    imageMatrix.invert(inverseMatrix);
    // Tolerance scales with the buffer: dim 400 gives 10.
    tolerance = width / 40.0f;
    Bitmap standard = null;
    // Bitmap filtering and anti-aliasing smooth the resampling done by the warp.
    Paint paint = ColorFilters.paintFor(2, null);
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    try {
      standard = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(standard);
      canvas.drawBitmap(original, imageMatrix, paint);
    } catch (Throwable th) {
      if (standard != null) {
        standard.recycle();
      }
      return false;
    }
    // pixels is allocated only after a successful draw, so a failed load leaves the segmenter able
    // to load again.
    pixels = new int[width * height];
    standard.getPixels(pixels, 0, width, 0, 0, width, height);
    Angles.isDisabled();
    standard.recycle();
    buildHistogram(0);
    return true;
  }

  /**
   * Static entry point: reuses the segmenter's pixels when present, otherwise renders and
   * channel-filters the bitmap first. The result is the best solution's corner points in
   * source-bitmap coordinates, or an empty list when the best solution's weight is not positive.
   * emergency selects inset fallback corners instead of the buffer's own corners.
   */
  public static List<Point> segmentImage(ColorSegmenter segmenter, Bitmap original, int dim, boolean emergency) {
    ColorSegmenter seg = segmenter == null ? new ColorSegmenter() : segmenter;
    if (seg.pixels == null) {
      seg.width = dim;
      seg.height = dim;
      seg.imageMatrix = new Matrix();
      // A plain scale to dim×dim, so a non-square source is stretched.
      seg.imageMatrix.postScale(seg.width / (float) original.getWidth(),
          seg.height / (float) original.getHeight());
      seg.inverseMatrix = new Matrix();
      seg.imageMatrix.invert(seg.inverseMatrix);
      seg.tolerance = seg.width / 40.0f;
      Bitmap converted = null;
      try {
        converted = Bitmap.createBitmap(seg.width, seg.height, Bitmap.Config.ARGB_8888);
        Canvas converting = new Canvas(converted);
        converting.drawBitmap(original, seg.imageMatrix, null);
      } catch (Throwable th) {
        if (converted != null) {
          converted.recycle();
        }
        converted = null;
      }
      // When the first render fails, pixels stays null and channelIds keeps its prior value.
      if (converted != null) {
        Bitmap buffer = converted;
        ColorSpace space = new ColorSpace();
        List<int[]> grids = new ArrayList<>();
        space.patches = grids;
        // Scale factors that shrink the buffer to the 8×8 thumbnails used for channel ranking.
        float sx = 8.0f / buffer.getWidth();
        float sy = 8.0f / buffer.getHeight();
        Matrix rescale = new Matrix();
        rescale.setScale(sx, sy);
        int[] set = new int[] { -1, -1, -1, -1 };
        // With the default ids 0, 1, 2, 3, 7, 8 this makes two thumbnails: the first carries
        // channels 0 to 3, the second carries 7 and 8, and its two unused outputs are rendered
        // from row 0.
        Iterator<Integer> ci = space.channelIds.iterator();
        // pack up to four channels into the RGBA components of one 8x8 thumbnail
        for (int i = 0; ci.hasNext(); ) {
          set[i++] = ci.next();
          // A thumbnail is flushed after four channels or when the ids run out, then the set is
          // reset to -1 for the next one.
          if (i == 4 || !ci.hasNext()) {
            float[] cm = ColorSpace.combinedMatrix(set);
            Paint pt = new Paint();
            pt.setColorFilter(new ColorMatrixColorFilter(cm));
            Bitmap extracted = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Canvas quantize = new Canvas(extracted);
            quantize.drawBitmap(buffer, rescale, pt);
            grids.add(new int[64]);
            extracted.getPixels(grids.get(grids.size() - 1), 0, 8, 0, 0, 8, 8);
            extracted.recycle();
            set = new int[]{ -1, -1, -1, -1 };
            i = 0;
          }
        }
        List<ColorSpace.ChannelStats> stats = new ArrayList<>();
        space.channelStats = stats;
        // For each channel, compares the inner 4×4 block of the thumbnail (16 cells) with its
        // border ring (28 cells); rows and columns 1 and 6 are ignored.
        for (int index : space.channelIds) {
          ColorSpace.ChannelStats s = new ColorSpace.ChannelStats(index);
          for (int[] offset : ColorSpace.neighbourOffsets) {
            final int x = offset[0];
            final int y = offset[1];
            final int neighbour = ColorSpace.neighbourType(x, y);
            if (neighbour == -1) {
              int v = space.channelAt(index, x, y);
              s.meanOut += v;
              s.countOut++;
            } else if (neighbour == 1) {
              int v = space.channelAt(index, x, y);
              s.meanIn += v;
              s.countIn++;
            }
          }
          // Both counts are fixed by neighbourType at 16 and 28, so these divisions never divide
          // by zero.
          s.meanIn /= s.countIn;
          s.meanOut /= s.countOut;
          s.contrast = Math.abs(s.meanIn - s.meanOut);
          for (int[] offset : ColorSpace.neighbourOffsets) {
            final int x = offset[0];
            final int y = offset[1];
            final int neighbour = ColorSpace.neighbourType(x, y);
            if (neighbour < 0) {
              int diffI = space.channelAt(index, x, y);
              s.varianceOut += Math.pow(s.meanOut - diffI, 2);
            } else if (neighbour > 0) {
              int diffI = space.channelAt(index, x, y);
              s.varianceIn += Math.pow(s.meanIn - diffI, 2);
            }
          }
          // These fields hold the square root of the summed squared deviations divided by the
          // count; a uniform region gives 0.
          s.varianceIn = (float)Math.sqrt(s.varianceIn) / s.countIn;
          s.varianceOut = (float)Math.sqrt(s.varianceOut) / s.countOut;
          stats.add(s);
        }
        // Sorted by contrast, highest first, so the first qualifying channel in each group below
        // is the strongest.
        Collections.sort(stats);
        seg.channelStats = space.channelStats;
        int[] order;
        // priority0 holds red, green, blue and gray; priority1 holds the offset chroma rows U_ and
        // V_.
        List<Integer> priority0 = Arrays.asList(0, 1, 2, 3);
        List<Integer> priority1 = Arrays.asList(7, 8);
        ColorSpace.ChannelStats in0 = null;
        ColorSpace.ChannelStats in1 = null;
        for (ColorSpace.ChannelStats stat : seg.channelStats) {
          Angles.doNothingPair("channel stats", stat.toString());
          if (priority0.contains(stat.channel)) {
            if (in0 == null) {
              // A primary channel needs center/border contrast above 40; a chroma channel needs
              // contrast above 5 and a border spread below 10.
              if (stat.contrast > 40.0f) {
                in0 = stat;
              }
            }
          }
          if (priority1.contains(stat.channel)) {
            if (in1 == null) {
              if (stat.contrast > 5.0f && stat.varianceOut < 10.0f) {
                in1 = stat;
              }
            }
          }
        }
        // The chosen channels lead the order and -1 entries only trail it, which the slot
        // assignment below relies on. With no qualifying channel the order falls back to blue,
        // gray, U_ and V_.
        if (in0 != null && in1 != null) {
          order = new int[]{in0.channel, in1.channel, -1, -1};
        } else if (in0 != null) {
          order = new int[]{in0.channel, 3, -1, -1};
        } else if (in1 != null) {
          order = new int[]{in1.channel, 3, -1, -1};
        } else {
          order = new int[]{2, 3, 7, 8};
        }
        seg.channelOrder = order;
        float[] cm = ColorSpace.combinedMatrix(seg.channelOrder);
        // combinedMatrix writes the i-th entry into output red, green, blue, then alpha, and
        // pixelComponent reads those as slots 1, 2, 3, 0. So the i-th used channel gets the i-th
        // slot of this list: order {in0, 3, -1, -1} gives channelIds {1, 2}.
        Iterator<Integer> slots = Arrays.asList(1, 2, 3, 0).iterator();
        List<Integer> ids =new ArrayList<>();
        for (int channel : seg.channelOrder) {
          if (channel > -1) {
            ids.add(slots.next());
          }
        }
        // ids holds at least two slots here, so toArray allocates a new array of that size.
        seg.channelIds = ids.toArray(new Integer[1]);
        Paint pt = new Paint();
        pt.setColorFilter(new ColorMatrixColorFilter(cm));
        pt.setFilterBitmap(true);
        pt.setAntiAlias(true);
        // downscale and upscale again to blur the image before filtering
        Bitmap small = Bitmap.createScaledBitmap(buffer,
            (int) (seg.width / 1.67f), (int) (seg.height / 1.67f), true);
        Bitmap scaled = Bitmap.createScaledBitmap(small, seg.width, seg.height, true);
        small.recycle();
        buffer.recycle();
        Bitmap extracted = null;
        try {
          extracted = Bitmap.createBitmap(seg.width, seg.height, Bitmap.Config.ARGB_8888);
          Canvas quantize = new Canvas(extracted);
          quantize.drawBitmap(scaled, 0.0f, 0.0f, pt);
        } catch (Throwable th) {
          if (extracted != null) {
            extracted.recycle();
          }
          extracted = null;
        }
        // pixels is filled only when the filtered render succeeds.
        if (extracted != null) {
          if (scaled != null) {
            scaled.recycle();
          }
          seg.pixels = new int[seg.width * seg.height];
          extracted.getPixels(seg.pixels, 0, seg.width, 0, 0, seg.width, seg.height);
          Angles.isDisabled();
          extracted.recycle();
        }
      }
    }
    seg.segments = new ArrayList<>();
    int count = 4;
    ColorSegmenter.log.lines.clear();
    for (int i = 0; i < count; i++) {
      ColorSegmenter.log.lines.add(new ArrayList<>());
    }
    long beginTime = System.currentTimeMillis();
    Log.e("histogram", String.format("starting image segmentation at %s", beginTime));
    for (Integer ch : seg.channelIds) {
      int slot = ch;
      log.log(slot, String.format("starting image segmentation at %s", beginTime));
      seg.buildHistogram(slot);
      final float dY = seg.tolerance;
      final float dX = seg.tolerance;
      // densityX is fixed at 40 while densityY follows the tolerance; with tolerance width / 40 on
      // a square buffer both give about 40. For dim 400 the columns run at x = 10 to 390.
      final int densityX = 40;
      final int densityY = (int) (seg.height / dY);
      // Looks up the ranking stats of the ColorSpace channel shown in this slot via selectChannel.
      final ColorSpace.ChannelStats stats = ColorSpace.findStats(seg.channelStats, seg.selectChannel(slot));
      boolean gnd;
      // gnd is true when the border is at least as bright as the center, meaning the background
      // lies on the bright side of the trough.
      if (stats != null) {
        gnd = !(stats.meanOut < stats.meanIn);
      } else {
        // Without stats, the background side is guessed from 16 samples taken 10 pixels in from
        // each edge at 2/8 to 5/8 of the side. For dim 400 these are x or y = 100, 150, 200, 250;
        // sorting does not affect the average.
        List<Integer> edges = new ArrayList<>();
        float[] xa = new float[]{seg.width / 8 * 2, seg.width / 8 * 3, seg.width / 8 * 4, seg.width / 8 * 5};
        int margin = 10;
        for (float fx : xa) {
          edges.add(seg.pixelComponent((int) fx, margin, slot));
          edges.add(seg.pixelComponent((int) fx, seg.height - 1 - margin, slot));
        }
        float[] ya = new float[]{seg.height / 8 * 2, seg.height / 8 * 3, seg.height / 8 * 4, seg.height / 8 * 5};
        for (float fy : ya) {
          edges.add(seg.pixelComponent(margin, (int) fy, slot));
          edges.add(seg.pixelComponent(seg.width - 1 - margin, (int) fy, slot));
        }
        Collections.sort(edges);
        int sum = 0;
        int count2 = 0;
        for (int i = 0; i < edges.size(); i++) {
          sum += edges.get(i);
          count2++;
        }
        int average = sum / count2;
        gnd = average >= seg.troughs[slot];
      }
      List<Point> sample = new ArrayList<>();
      List<Point> endpoints = new ArrayList<>();
      log.log(slot, String.format("collecting samples in channel %d; densityx = %d, densityy = %d, deltax = %f, deltay = %f, gnd = %d",
          slot, densityX, densityY, dX, dY, gnd ? 1 : 0));

      // scan down from the top edge
      for (int n = 1; n < densityX; n++) {
        int x = (int) (n * dX);
        float[] p0 = new float[2];
        int y0 = seg.height / 2;
        boolean backgroundDark = !gnd;
        int l0 = seg.pixelComponent(x, 1, slot);
        int trough = seg.troughs[slot];
        int y;
        // Starting at 2 and comparing with row 1 skips the outermost row.
        for (y = 1 + 1; y < y0; y++) {
          int l1 = seg.pixelComponent(x, y, slot);
          boolean b1 = l1 < trough;
          boolean b0 = l0 < trough;
          if (backgroundDark != b1) {
            if (backgroundDark == b0) {
              p0[1] = y;
              p0[0] = x;
              break;
            }
          }
          l0 = l1;
        }
        // y stays below the middle only when the loop broke on a crossing, so columns without a
        // crossing add nothing.
        if (y < y0) {
          endpoints.add(new Point(p0));
        }
      }
      sample.addAll(endpoints);
      endpoints.clear();

      // scan up from the bottom edge
      for (int n = 1; n < densityX; n++) {
        int x = (int) (n * dX);
        float[] p0 = new float[2];
        int y0 = seg.height / 2;
        int y1 = seg.height - 1 - 1;
        boolean backgroundDark = !gnd;
        int l0 = seg.pixelComponent(x, y1, slot);
        int trough = seg.troughs[slot];
        int y;
        for (y = y1 - 1; y > y0; y--) {
          int l1 = seg.pixelComponent(x, y, slot);
          boolean b1 = l1 < trough;
          boolean b0 = l0 < trough;
          if (backgroundDark != b1) {
            if (backgroundDark == b0) {
              p0[1] = y;
              p0[0] = x;
              break;
            }
          }
          l0 = l1;
        }
        if (y > y0) {
          endpoints.add(new Point(p0));
        }
      }
      sample.addAll(endpoints);
      endpoints.clear();

      // scan right from the left edge
      for (int n = 1; n < densityY; n++) {
        int y = (int) (n * dY);
        float[] p0 = new float[2];
        int x0 = seg.width / 2;
        boolean backgroundDark = !gnd;
        int l0 = seg.pixelComponent(1, y, slot);
        int trough = seg.troughs[slot];
        int x;
        for (x = 1+1; x < x0; x++) {
          int l1 = seg.pixelComponent(x, y, slot);
          boolean b1 = l1 < trough;
          boolean b0 = l0 < trough;
          if (backgroundDark != b1) {
            if (backgroundDark == b0) {
              p0[0] = x;
              p0[1] = y;
              break;
            }
          }
          l0 = l1;
        }
        if (x < x0) {
          endpoints.add(new Point(p0));
        }
      }
      sample.addAll(endpoints);
      endpoints.clear();

      // scan left from the right edge
      for (int n = 1; n < densityY; n++) {
        int y = (int) (n * dY);
        float[] p0 = new float[2];
        int x0 = seg.width / 2;
        int x1 = seg.width - 1 - 1;
        boolean backgroundDark = !gnd;
        int l0 = seg.pixelComponent(x1, y, slot);
        int trough = seg.troughs[slot];
        int x;
        for (x = x1 - 1; x > x0; x--) {
          int l1 = seg.pixelComponent(x, y, slot);
          boolean b1 = l1 < trough;
          boolean b0 = l0 < trough;
          if (backgroundDark != b1) {
            if (backgroundDark == b0) {
              p0[0] = x;
              p0[1] = y;
              break;
            }
          }
          l0 = l1;
        }
        if (x > x0) {
          endpoints.add(new Point(p0));
        }
      }
      sample.addAll(endpoints);

      log.log(slot, String.format("collected %d samples", sample.size()));
      // The samples are grouped into line groups (largeGroups) and leftovers (ungrouped); channels
      // with fewer than two groups are dropped.
      PhotoCluster cl = new PhotoCluster(slot, sample, seg.width, seg.height);
      log.log(slot, String.format("constructed %d error lines", cl.largeGroups.size()));
      log.log(slot, String.format("leaving %d orphan samples", cl.ungrouped.size()));
      if (cl.largeGroups != null && cl.largeGroups.size() >= 2) {
        seg.segments.add(cl);
      }
    }
    List<Cluster> valid = new ArrayList<>();
    List<Cluster> fails = new ArrayList<>();


    for (PhotoCluster cluster : seg.segments) {
      List<PointCluster> bands = cluster.largeGroups;
      List<PointCluster> filtered = new ArrayList<>();
      // Groups are sorted by cachedRatio for logging; any with a ratio above 25 return their
      // points to ungrouped.
      Collections.sort(bands, PointCluster.BY_RATIO);
      int line = 1;
      for (PointCluster band : bands) {
        log.log(cluster.index, String.format("variance ratio of line %d is %4.2f", line, band.cachedRatio));
        line++;
      }
      for (PointCluster band : bands) {
          if (band.cachedRatio <= 25f) {
              filtered.add(band);
          } else {
              cluster.ungrouped.addAll(band.points);
          }

      }
      log.log(cluster.index, String.format("filtered to %d error lines", filtered.size()));
      log.log(cluster.index, String.format("creating %d orphaned samples", cluster.ungrouped.size()));
      // runGroups is the same list object as filtered, so merges below also change filtered.
      cluster.runGroups = filtered;
      List<PointCluster> runGroups = cluster.runGroups;
      boolean loop = true;
      // Greedy agglomeration while more than four groups remain: find the pair whose fitted lines
      // pass closest to the first group's origin. If that distance is below 2.2, fold the smaller
      // group into the larger. It stops when no pair is that close.
      while (loop && runGroups.size() > 4) {
        loop = false;
        int g0Best = -1;
        float bestDistance = Float.MAX_VALUE;
        int g1Best = -1;
        List<int[]> pairs = upperPairs(runGroups.size());
        for (int[] pair : pairs) {
          PointCluster g0 = runGroups.get(pair[0]);
          PointCluster g1 = runGroups.get(pair[1]);
          LinearEquation line0 = g0.computeBounds();
          LinearEquation line1 = g1.computeBounds();
          Point origin = g0.origin;
          // Projects g0's origin onto both fitted lines and measures between the two projections,
          // so lines that nearly coincide near that point score low.
          float d = GeometryUtils.project(origin, line0).distanceTo2(GeometryUtils.project(origin, line1));
          if (d < bestDistance) {
            bestDistance = d;
            g0Best = pair[0];
            g1Best = pair[1];
          }
        }
        if (g0Best != -1 && g1Best != -1) {
          PointCluster g0 = runGroups.get(g0Best);
          PointCluster g1 = runGroups.get(g1Best);
          if (bestDistance < 1.1f * 2) {
            loop = true;
            if (g0.points.size() > g1.points.size()) {
              // Removing by index shifts later entries, so g0 and g1 are fetched before the
              // removal.
              PointCluster toMerge = runGroups.remove(g1Best);
              g0.mergeFrom(toMerge);

            } else {
              PointCluster toMerge = runGroups.remove(g0Best);
              g1.mergeFrom(toMerge);

            }
          }
        }
      }
      log.log(cluster.index, String.format("agglomerated to %d error lines", cluster.runGroups.size()));

      // When more than seven groups remain, the first seven in BY_SIZE order are kept and the rest
      // return their points to ungrouped.
      List<PointCluster> limited = cluster.runGroups;
      if (limited.size() > 7) {
        limited = new ArrayList<>();
        Collections.sort(filtered, PointCluster.BY_SIZE);
        int i = 0;
        for (PointCluster band : filtered) {
          if (i++ < 7) {
            limited.add(band);
          } else {
            cluster.ungrouped.addAll(band.points);
          }
        }
      }
      log.log(cluster.index, String.format("limited to %d error lines", limited.size()));
      log.log(cluster.index, String.format("leaving %d orphan samples", cluster.ungrouped.size()));
      cluster.runGroups = limited;
      ColorSegmenter.solveChannel(cluster, seg.width, seg.height);
      if (cluster.pageLayout == null) {
        log.log(cluster.index, String.format("null solution in channel %d", cluster.index));
      } else if (cluster.pageLayout.countInBounds() == 4) {
        log.log(cluster.index, String.format("added a solution for channel %d", cluster.index));
        valid.add(cluster.pageLayout);
      } else if (cluster.pageLayout.countInBounds() >= 2) {
        log.log(cluster.index, String.format("added a partial solution for channel %d", cluster.index));
        fails.add(cluster.pageLayout);
      }
    }

    // Completes partial layouts: each line endpoint becomes a candidate for the quadrant it lies
    // in around the line's origin. It is used only when that slot is empty or its point falls
    // outside the buffer.
    if (valid.size() == 0) {
      // try to complete the partial solutions from the end points of their lines
      for (Cluster process : fails) {
          List<PointPair>[] newAdjustments = new List[4];
        for (PointCluster band : process.bounds.runGroups) {
          for (Point p : Arrays.asList(band.axis.getStart(), band.axis.getEnd())) {
            // quadrantFrom is used as 1-based here, so subtracting 1 gives the slot index.
            int index = p.quadrantFrom(band.origin.x, band.origin.y)  - 1;
            int w = process.bounds.width;
            int h = process.bounds.height;
            if (process.slots[index] == null || !process.slots[index].getPoint().isInside(w, h)) {
              newAdjustments[index] = newAdjustments[index] == null ? new ArrayList<>() : newAdjustments[index];
              PointPair pair = new PointPair(p, band.origin, band.pointCount());
              newAdjustments[index].add(pair);
            }
          }
        }
        for (int i = 0; i < 4; i++) {
          if (newAdjustments[i] != null) {

            // The first PointPair in natural order fills the slot.
            Collections.sort(newAdjustments[i]);
            process.slots[i] = new ZoomSetting(newAdjustments[i].get(0));
          }
        }

        boolean incomplete = false;
        for (ImageAdjustments setting : process.slots) {
          if (setting == null) {
            incomplete = true;
            break;
          }
        }
        // Only layouts with all four slots filled are accepted.
        if (!incomplete) {
          valid.add(process);
        }
      }
    }

    if (valid.size() == 0) {
      // Without any channel's lines, an empty cluster stands in for the first channel's.
      PhotoCluster cell = seg.segments.isEmpty() ? new PhotoCluster(-1, new ArrayList<Point>(), seg.width, seg.height) : seg.segments.get(0);
      // Emergency corners are inset by 1/8 of each side; otherwise the buffer's own corners are
      // used, clockwise from top-left.
      Point[] corners = emergency ? ColorSegmenter.cornerPoints(seg.width,seg.height)
              : new Point[] {new Point(0,0), new Point(seg.width - 1,0), new Point(seg.width - 1,seg.height - 1), new Point(0,seg.height - 1)  };
      ImageAdjustments[] emergencySlots = new ImageAdjustments[4];
      for (int i = 0; i < emergencySlots.length; i++) {
        emergencySlots[i] = new ZoomSetting(corners[i], cell.representative);
      }
      Cluster emergencyLastDitch = new Cluster(cell, emergencySlots, 1.1f * 2, cell.index);
      valid.add(emergencyLastDitch);

    }

    // Each candidate gets its weight, then mergeClusters and the sort put the chosen solution
    // first.
    for (Cluster v : valid) {
      ColorSegmenter.scoreSolution(v);
    }
    Cluster.mergeClusters(valid, 1);
    Collections.sort(valid);

    List<Point> result = new ArrayList<>();

    if (valid.size() > 0 && valid.get(0).weight > 0) {
      // Corners are found in buffer coordinates, so inverseMatrix maps them back to the source
      // bitmap before quadrant ordering.
      List<Point> points = Point.transform(valid.get(0).getPoints(), seg.inverseMatrix);
      Point.sortByQuadrant(points, null);
      result.addAll(points);
    }
    for (Integer ch : seg.channelIds) {
      final int slot = ch;
      log.log(slot, String.format("completing image segmentation at %s + %s", beginTime, System.currentTimeMillis () - beginTime));
    }
    Log.e("histogram", String.format("completing image segmentation at %s + %s", beginTime, System.currentTimeMillis() - beginTime));
    return result;
  }

  /**
   * Turns one channel's line groups into a corner layout, or leaves pageLayout null when
   * findIntersections yields no candidate. Candidates closer than 2.2 are merged pairwise while
   * more than four remain; then each quadrant keeps its best candidate by BY_SCORE. A quadrant
   * without candidates gets a null slot.
   */
  public static void solveChannel(PhotoCluster cluster, int width, int height) {
    cluster.pageLayout = null;
    List<ScoredIntersection>[] intersections = ScoredIntersection.findIntersections(cluster.runGroups, cluster.representative, width, height);
    log.log(cluster.index, String.format("enumerated %d intersections", intersections[0].size()));
    log.log(cluster.index, String.format("filtering %d intersections", intersections[1].size()));
    // intersections[0] holds the corner candidates; intersections[1] is kept only as
    // horizontalRuns.
    if (intersections[0].size() > 0) {
      List<ScoredIntersection> selection = intersections[0];
      boolean stillMerging = true;
      while (stillMerging && selection.size() > 4) {
        stillMerging = false;
        int g0index = -1;
        double bestScore = Float.MAX_VALUE;
        int g1index = -1;
        List<int[]> pairs = upperPairs(selection.size());
        for (int[] pair : pairs) {
          ScoredIntersection g0 = selection.get(pair[0]);
          ScoredIntersection g1 = selection.get(pair[1]);
          double score = g0.distanceTo(g1);
          if (score < bestScore) {
            bestScore = score;
            g0index = pair[0];
            g1index = pair[1];
          }
        }
        if (g0index != -1 && g1index != -1) {
          ScoredIntersection g0 = selection.get(g0index);
          ScoredIntersection g1 = selection.get(g1index);
          if (g0.distanceTo(g1) < 1.1f * 2) {
            stillMerging = true;
            double[] scores = new double[] {g0.getScore(), g1.getScore()};
            // On equal scores the else branch runs, so the first intersection is folded into the
            // second.
            if (scores[0] > scores[1]) {//merge the second intersection into the first
              ScoredIntersection toMerge = selection.remove(g1index);
              g0.point.averageWith(toMerge.point);

            } else {//merge the first intersection into the second
              ScoredIntersection toMerge = selection.remove(g0index);
              g1.point.averageWith(toMerge.point);

            }
          }
        }
      }
      // selection is the same list as intersections[0], so this count reflects the merges.
      log.log(cluster.index, String.format("agglomerated to %d intersections", intersections[0].size()));

      ImageAdjustments[] slots = new ImageAdjustments[4];
      List<ScoredIntersection> filtered = intersections[0];

      List<List<ScoredIntersection>> lists = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
        lists.add(new ArrayList<>());
      }
      for (ScoredIntersection si : filtered) {
        // Each candidate is filed by the quadrant it lies in around its own reference point.
        lists.get(si.point.quadrantFrom(si.reference.x, si.reference.y) - 1).add(si);
      }
      for (int i = 0; i < 4; i++) {
        if (lists.get(i).size() == 0) {
          slots[i] = null;

        } else {
          Collections.sort(lists.get(i), ScoredIntersection.BY_SCORE);
          slots[i] = lists.get(i).get(0);

        }
      }

      cluster.verticalRuns = intersections[0];
      cluster.horizontalRuns = intersections[1];
      cluster.pageLayout = new Cluster(cluster, slots, 1.1f * 2, cluster.index);
    }
  }

  /**
   * The weight is the sum of the four slot scores; the best solution is picked by the later sort.
   */
  public static void scoreSolution(Cluster solution) {
    solution.weight = 0;
    for (ImageAdjustments slot : solution.slots) {

      solution.weight += slot.getScore();

      }
    log.log(solution.channel, String.format("scored solution in channel %d, with score %8.2f", solution.channel, solution.weight));
  }

  /**
   * If LinearEquation(a, b, c) is read as a·x + b·y + c = 0, these are the buffer borders x = 0, y
   * = 0, x = width - 1 and y = height - 1.
   */
  public static LinearEquation[] boundaryLines(int width, int height) {
    return new LinearEquation[]{
            new LinearEquation(1.0f, 0.0f, 0.0f),
            new LinearEquation(0.0f, 1.0f, 0.0f),
            new LinearEquation(1.0f, 0.0f, 1 - width),
            new LinearEquation(0.0f, 1.0f, 1 - height)
    };
  }

  /**
   * Corners inset by an eighth of each side, clockwise from top-left; integer division means width
   * 100 gives offset 12 and points at 12 and 84.
   */
  public static Point[] cornerPoints(int width, int height) {
    int offsetX = width / 8;
    int offsetY = height / 8;
    float[] data = new float[] {
            offsetX * 1.0f, offsetY * 1.0f,
            offsetX * 7.0f, offsetY * 1.0f,
            offsetX * 7.0f, offsetY * 7.0f,
            offsetX * 1.0f, offsetY * 7.0f
    };

    Point[] rectPoints = new Point[4];
    for (int i = 0; i < 4; i++) {
      rectPoints[i] = new Point(data[i * 2], data[i * 2 + 1]);
    }
    return rectPoints;
  }

  /**
   * Every index pair with n < m, length·(length-1)/2 in total: length 5 gives 10 pairs, and
   * lengths below 2 give none.
   */
  public static List<int[]> upperPairs(int length) {
    List<int[]> result = new ArrayList<>();
    for (int n = 0; n < length - 1; n += 1) {
      for (int m = n + 1; m < length; m += 1) {
        result.add(new int[] {n, m});
      }
    }
    return result;
  }

  /**
   * Every ordered pair including n == m, length² in total; with 8 it lists all 64 thumbnail
   * coordinates.
   */
  public static List<int[]> allPairs(int length) {

    List<int[]> result = new ArrayList<>();
    for (int n = 0; n < length; n++) {
      for (int m = 0; m < length; m++) {
        result.add(new int[] {n, m});
      }
    }
    return result;
  }

  /**
   * Returns a color component of the pixel at (x, y): 0 alpha, 1 red, 2 green, otherwise blue.
   */
  public int pixelComponent(int x, int y, int slot) {
    // Pixels are row-major with stride width, so x must be in 0..width-1 and y in 0..height-1.
    int index = y * width + x;
    int pixelColor = pixels[index];
    switch (slot) {
      case 0:
        return Color.alpha(pixelColor);
      case 1:
        return Color.red(pixelColor);
      case 2:
        return Color.green(pixelColor);
      default:
        return Color.blue(pixelColor);
    }
  }

  /**
   * Builds a gain-and-offset matrix from the slot-0 histogram that stretches its populated range.
   * The gain is scales[0] × contrast × 1.0909091 on the red, green and blue diagonal, with alpha
   * left as identity. The offset reduces to 128·brightness − mid·gain, so the range midpoint maps
   * to 128·brightness.
   */
  public ColorMatrix buildColorMatrix(float contrast, float brightness) {
    ColorMatrix result = new ColorMatrix();
    float[] array = result.getArray();
    float scale = scales[0];
    float low = lowEnds[0];
    float high = highEnds[0];
    float mid = (low + high) / 2.0f;
    float factor = contrast * 1.0909091f;
    // In the 4×5 ColorMatrix layout, entries 0, 6 and 12 are the RGB diagonal and 4, 9 and 14 the
    // RGB offsets. Low 20, high 240, scale 1, contrast 1 and brightness 1 give gain 1.0909, mid
    // 130 and offset −13.8, so 130 maps to 128.
    array[12] = array[6] = array[0] = scale * factor;
    array[14] = array[9] = array[4] = brightness * 128.0f - 128.0f
            + (mid - (high * scale * factor + low * scale * factor) / 2.0f + (128.0f - mid));
    return result;
  }

  /**
   * Inverse of the slot assignment in segmentImage: slot 1, 2, 3, 0 read channelOrder entries 0,
   * 1, 2, 3. Indices are clamped to the last entry for shorter arrays, and an unknown slot gives
   * channel 0.
   */
  public int selectChannel(int slot) {
    int lastSlot = channelOrder.length - 1;
    switch (slot) {
      case 0: return channelOrder[3 > lastSlot ? lastSlot : 3];
      case 1: return channelOrder[0];
      case 2: return channelOrder[1 > lastSlot ? lastSlot : 1];
      case 3: return channelOrder[2 > lastSlot ? lastSlot : 2];
      default: return 0;
    }
  }

  public static class DebugLog
  {
    public final List<List<String>> lines = new ArrayList<>();
    public int lineCount = 0;
    /**
     * The channel and content are not stored; this method only calls Angles.isDisabled(), and
     * lines and lineCount are left unchanged.
     */
    public void log(int channel, String content) {
      Angles.isDisabled();
    }
  }

  /**
   * Holds display filter settings and builds a Paint whose color filter depends on colorMode.
   */
  public static class ChannelFilter {

    public int colorMode;
    public ColorMatrix matrix;
    public Paint paint;
    public Paint tintPaint;
    public int tintColor;
    public float contrast;
    public float brightness;
    public float threshold;
    public ColorMatrix desaturation;
    public ColorMatrix neutralMatrix;
    public ColorMatrix baseMatrix = new ColorMatrix(ColorFilters.invertedGrayMatrix);

    /**
     * configure must run before buildPaint, since modes 2 and 3 use the matrices it creates; those
     * matrices are created once and reused on later calls.
     */
    public void configure(int colorMode, float contrast, float brightness, float threshold) {
      this.colorMode = colorMode;
      this.contrast = contrast;
      this.brightness = brightness;
      this.threshold = threshold;
      if (desaturation == null) {
        desaturation = new ColorMatrix();
        desaturation.setSaturation(0);
      }
      if (neutralMatrix == null) {
        neutralMatrix = new ColorMatrix(ColorFilters.grayscaleMatrix);
      }
    }

    /**
     * Modes 0 to 2 start from the segmenter's stretch matrix and so depend on buildHistogram
     * having filled slot 0. Mode 3 uses the slot-0 trough instead.
     */
    public void buildPaint(ColorSegmenter seg) {
      this.paint = new Paint();
      paint.setFilterBitmap(true);
      paint.setAntiAlias(true);
      switch (colorMode) {
        case 0:
          tintColor = Color.WHITE;
          matrix = seg.buildColorMatrix(contrast, brightness);
          break;
        case 1:
          tintColor = Color.WHITE;
          // SRC_ATOP draws only where the destination already has pixels, and the base matrix is
          // applied twice on top of the stretch.
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
          matrix = seg.buildColorMatrix(contrast, brightness);
          for (int i = 0; i < 2; i++) {
            matrix.postConcat(baseMatrix);
          }
          break;
        case 2:
          this.tintColor = Color.WHITE;
          matrix = seg.buildColorMatrix(contrast, brightness);
          matrix.postConcat(desaturation);
          break;
        case 3:
          this.tintColor = Color.WHITE;
          // c1 is 0.8 x threshold x the slot-0 trough, capped at 128. For example, threshold 1 and
          // trough 100 give 80.
          float c1 = Math.min(threshold * (seg.troughs[0] * 0.8f), 128.0f);
          ColorMatrix brightnessMatrix = new ColorMatrix(ColorFilters.brightnessMatrix);
          float[] array = ColorFilters.contrastMatrix;
          // The offset column of all three color rows is set to −c1 before the array is copied
          // into a ColorMatrix.
          array[14] = array[9] = array[4] = 0 - c1;
          ColorMatrix contrastMatrix = new ColorMatrix(array);
          // postConcat applies its argument after this matrix and preConcat applies it before, so
          // the effective order is grayscale, then contrast, then brightness.
          contrastMatrix.postConcat(brightnessMatrix);
          contrastMatrix.preConcat(neutralMatrix);
          this.matrix = contrastMatrix;
          break;
        default:
          break;
      }
      this.paint.setColorFilter(new ColorMatrixColorFilter(matrix));
      tintPaint = new Paint();
      tintPaint.setColor(tintColor);
    }
  }

  /**
   * Holds the 8×8 channel thumbnails used to rank channels and the matrix rows that produce each
   * channel.
   */
  public static class ColorSpace {
    public List<int[]> patches;
    public List<ColorSpace.ChannelStats> channelStats;
    /**
     * Channels 4, 5 and 6 are not in the default list, so they are never ranked.
     */
    public List<Integer> channelIds = Arrays.asList(0, 1, 2, 3, 7, 8);

    public static int neighbourType(final int x, final int y) {//0 if neither, 1 if inner, -1 if outer
      // The inner block is x and y from 2 to 5; the ring is the outermost row and column on each
      // side.
      if (x > 1 && x < 6) {
        if (y > 1 && y < 6) {
          return 1;
        }
      }
      if (x == 0 || y == 0 || x == 7 || y == 7) {
        return -1;
      }
      return 0;
    }

    public int channelAt(int channel, int x, int y) {//find patch containing channel and select pixel at (x, y)
      // Thumbnails pack four channels each in list order, so the list position gives the thumbnail
      // (position / 4) and the component (position % 4). For example, channel 7 is at position 4,
      // in thumbnail 1, component red; channel 8 is green of the same thumbnail.
      int index = channelIds.indexOf(channel);
      int slot = index % NCOLORS;
      int patch = (index - slot) / NCOLORS;
      int[] block = patches.get(patch);
      int pixel = block[y * 8 + x];
      switch (slot) {
        case 0: return Color.red(pixel);
        case 1: return Color.green(pixel);
        case 2: return Color.blue(pixel);
        case 3:
        default: return Color.alpha(pixel);
      }
    }

    public static final float[] identityRed = new float[] {1f, 0, 0, 0, 0};
    public static final float[] identityGreen = new float[] {0, 1f, 0, 0, 0};
    public static final float[] identityBlue = new float[] {0, 0, 1f, 0, 0};
    public static final float[] grayWeights = new float[] {0.31f, 0.61f, 0.08f, 0, 0};
    public static final float[] lumaWeights = new float[] {0.299f, 0.587f, 0.114f, 0, 0};
    public static final float[] cbWeights = new float[] {-0.168f, -0.331f, 0.500f, 0, 0};
    public static final float[] crWeights = new float[] {0.500f, -0.419f, -0.0813f, 0, 0};
    public static final float[] cbOffsets = new float[] {-0.168f, -0.331f, 0.500f, 0, 128};
    public static final float[] crOffsets = new float[] {0.500f, -0.419f, -0.0813f, 0, 128};
    /**
     * Indexed by channel number, matching channelName; each row is the five ColorMatrix
     * coefficients (R, G, B, A weights, then offset). ColorMatrix clamps its results to 0..255, so
     * the 128 offsets in rows 7 and 8 keep negative chroma from clamping to 0 as it does in rows 5
     * and 6.
     */
    public static final float[][] colorMatrices = new float[][] {identityRed, identityGreen, identityBlue,
            grayWeights, lumaWeights, cbWeights, crWeights, cbOffsets, crOffsets};

    public static ColorSegmenter.ColorSpace.ChannelStats findStats(List<ColorSegmenter.ColorSpace.ChannelStats> stats, int channel) {
      for (ColorSegmenter.ColorSpace.ChannelStats chStats : stats) {
        if (chStats.channel == channel) {
          return chStats;
        }
      }
      return null;
    }

    public static String channelName(int index) {
      switch (index) {
        case 0: return "RED";
        case 1: return "GREEN";
        case 2: return "BLUE";
        case 3: return "GRAY";
        case 4: return "Y";
        case 5: return "U";
        case 6: return "V";
        case 7: return "U_";
        case 8: return "V_";
        default:
          return "?";
      }
    }

    /**
     * Copies up to four rows into one 4×5 matrix, -1 becoming row 0. Fewer than four entries leave
     * the rest zero, so an absent fourth row makes alpha 0; more than four overflow the 20-float
     * array.
     */
    public static float[] combinedMatrix(int[] channels) {
      float[] combined = new float[20];
      int index = 0;
      for (int slot : channels) {
        if (slot == -1) {
          slot = 0;
        }
        float[] matrix = colorMatrices[slot];
        for (float val : matrix) {
          combined[index++] = val;
        }
      }
      return combined;
    }

    /**
     * Four color components per thumbnail, in the order red, green, blue, alpha used by channelAt.
     */
    static final int NCOLORS = 4;
    public static final List<int[]> neighbourOffsets = ColorSegmenter.allPairs(8);

    public static class ChannelStats implements Comparable {
      public int channel;
      public float contrast = 0;
      public float varianceIn;
      public float varianceOut;

      public float meanIn;
      public int countIn;

      public float meanOut;
      public int countOut;

      public ChannelStats(int aChannel) {
        this.channel = aChannel;
      }

      /**
       * Reversed comparison, so sorting puts the highest contrast first.
       */
      @Override
      public int compareTo(Object o) {
        ChannelStats other = (ChannelStats) o;
        return Float.compare(other.contrast, contrast);
      }

      @Override
      public String toString() {
        return String.format(Locale.getDefault(),
                "stats for channel %s: in = %f, out = %f, variance in = %f, variance out = %f, diff = %f",
                ColorSegmenter.ColorSpace.channelName(channel), meanIn, meanOut, varianceIn, varianceOut, contrast);
      }
    }
  }

}
