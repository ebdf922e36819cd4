/*
 * Collects points into groups around a representative point computed from them. The points are
 * first sorted by quadrant around that point. Each point then joins the current group, or failing
 * that the first group, or else a new group. Groups holding one point are moved to ungrouped, and
 * the rest become largeGroups. compareTo puts clusters with more large groups first.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

public class PhotoCluster implements Comparable {

	public PhotoCluster(int index, List<Point> photos, int width, int height) {
		super();
		this.index = index;
		this.photos = photos;
		this.width = width;
		this.height = height;

		representative = a.b.i.a.Helpers.centroid(this.photos);
		// this.photos is the caller's list, so the caller sees it reordered.
		Point.sortByQuadrant(this.photos, representative);
		ungrouped = new ArrayList<Point>();
		List<PointCluster> groups = new ArrayList<PointCluster>();

		PointCluster current = new PointCluster(2.2f, representative);
		groups.add(current);

		for (Point point : this.photos) {
			if (current.addPoint(point)) {
				continue;
			}

			// The first group is tried only when it isn't the current one, so no point is offered
			// to the same group twice.
			if (current != groups.get(0)) {
				if (groups.get(0).addPoint(point)) {
					continue;
				}
			}

			current = new PointCluster(2.2f, representative);
			current.addPoint(point);
			groups.add(current);
		}

		/* single points are kept apart from the groups */
		List<PointCluster> newGroups = new ArrayList<PointCluster>();
		for (PointCluster group : groups) {
			if (group.points.size() > 1) {
				newGroups.add(group);
			} else {
				ungrouped.addAll(group.points);
			}
		}
		groups = newGroups;
		largeGroups = groups;

	}

	public int index = -1;
	public int width = 0;
	public int height = 0;
	public List<Point> photos = null;
	public List<Point> ungrouped = null;
	public List<PointCluster> runGroups = null;
	public List<ScoredIntersection> horizontalRuns;
	public List<ScoredIntersection> verticalRuns;
	public List<PointCluster> largeGroups = null;

	public Point representative = null;

	public Cluster pageLayout;

	@Override
	public int compareTo(Object another) {
		PhotoCluster anotherCluster = (PhotoCluster) another;

		Integer mine = largeGroups.size();
		Integer theirs = anotherCluster.largeGroups.size();
		// The operands are reversed to sort in descending order: a cluster with 5 groups comes
		// before one with 3.
		return theirs.compareTo(mine);
	}
}
