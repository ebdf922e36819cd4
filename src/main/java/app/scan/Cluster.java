/*
 * Groups up to four optional points, each held by an ImageAdjustments slot, into weighted clusters
 * and merges them greedily. mergeClusters repeatedly finds the closest pair by distance, which
 * sums the point distances slot by slot. It then folds the lighter cluster into the heavier one
 * through merge, which averages or adopts points slot by slot. Merging stops at the size threshold
 * or once the closest pair is too far apart.
 */
package app.scan;

import java.util.List;

public class Cluster implements Comparable {
    public static void mergeClusters(List<Cluster> list, int threshold) {
        boolean changed = true;

        // Each pass merges at most one pair and recomputes all distances, so indexes never go
        // stale after a removal; a pass with no merge leaves changed false and ends the loop.
        while (list.size() > threshold && changed) {
            changed = false;
            int index1 = -1;
            int index2 = -1;
            float minDistance = Float.MAX_VALUE;

            List<int[]> indexes = ColorSegmenter.upperPairs(list.size());

            for(int[] idx : indexes) {
                float distance = list.get(idx[0]).distance(list.get(idx[1]));
                if(distance < minDistance) {
                    minDistance = distance;
                    index1 = idx[0];
                    index2 = idx[1];
                }
            }

            // No pair beat Float.MAX_VALUE, for example with fewer than two clusters; changed is
            // still false, so continue exits the loop.
            if(index1 == -1 || index2 == -1)
                continue;

            Cluster cluster1 = list.get(index1);
            Cluster cluster2 = list.get(index2);

            // The limit uses the first cluster's radius: with radius 2.5 a pair merges only when
            // its summed distance is below 10.
            if(cluster1.distance(cluster2) < cluster1.radius * 4F) {
                // Equal weights keep cluster2 and absorb cluster1 into it.
                if(cluster1.weight > cluster2.weight)
                    cluster1.merge(list.remove(index2));
                else {
                    cluster2.merge(list.remove(index1));
                }

                changed = true;
            }
        }
    }

    public void merge(Cluster cluster) {
        weight += cluster.weight;
        for(int i = 0; i < 4; i++) {
            Point p1 = getPoint(i);
            Point p2 = cluster.getPoint(i);
            if(p1 != null && p2 != null)
                p1.averageWith(p2);
            else
                if(p1 == null && p2 != null && slots[i] != null)
                    slots[i].setPoint(p2);
        }

    }

    public Cluster(PhotoCluster bounds, ImageAdjustments slots[], float radius, int channel) {
        this.bounds = bounds;
        this.slots = slots;
        this.radius = radius;
        this.channel = channel;
    }

    public int compareTo(Object obj) {
        Cluster other = (Cluster)obj;
        Double mine = weight;
        Double theirs = other.weight;
        return theirs.compareTo(mine);
    }

    public final float distance(Cluster other) {
        double total = 0.0D;
        for(int i = 0; i < 4; i++) {
            double d;
            Point p1 = getPoint(i);
            Point p2 = other.getPoint(i);
            // Per slot, two points add their distance, a point in only one cluster adds nothing,
            // and a slot empty in both adds 1000000.
            if(p1 != null && p2 != null)
                d = p1.distanceTo(p2);
            else if(p1 != null || p2 != null)
                continue;
            else
                d = 1000000;

            total += d;
        }

        return (float)total;
    }

    public Point getPoint(int i) {
        return slots[i] != null ? slots[i].getPoint() : null;
    }

    public Point[] getPoints() {
        Point points[] = new Point[4];
        for(int i = 0; i < slots.length; i++)
            points[i] = getPoint(i);

        return points;
    }

    public int countInBounds() {
        int inside = 0;
        for(int k = 0; k < slots.length; k++) {
            ImageAdjustments adjustments = slots[k];
            if(adjustments != null && adjustments.getPoint().isInside(bounds.width, bounds.height))
                inside++;
        }

        return inside;
    }

    public PhotoCluster bounds;
    public int channel;
    public float radius;
    public ImageAdjustments slots[];
    public double weight;
}
