package app.scan;

/**
 * A corner candidate: its point, which can be replaced, and its score.
 */
public interface ImageAdjustments {
	void setPoint(Point point);
	Point getPoint();
	double getScore();
}
