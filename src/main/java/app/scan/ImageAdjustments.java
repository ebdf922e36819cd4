package app.scan;

/**
 * Get/set a scan filter held as a Point, plus a scale.
 */
public interface ImageAdjustments {
	void setScanFilter(Point point);
	Point getScanFilter();
	double getScale();
}
