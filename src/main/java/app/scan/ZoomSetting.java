package app.scan;

public class ZoomSetting implements ImageAdjustments {
    public Point m_centerPoint;
    public double m_zoomScale;

    /**
     * Starts at scale 100; otherPoint is not kept.
     */
    public ZoomSetting(Point centerPoint, Point otherPoint) {
        m_centerPoint = centerPoint;
        m_zoomScale = 100;
    }

    /**
     * The pair's weight becomes the scale, converted through float.
     */
    public ZoomSetting(PointPair cutPoint) {
        m_centerPoint = cutPoint.first;
        m_zoomScale = cutPoint.weight.floatValue();
    }

    @Override
    public double getScale() { return m_zoomScale; }

    @Override
    public Point getScanFilter() { return m_centerPoint; }

    @Override
    public void setScanFilter(Point filter) { m_centerPoint = filter; }
};
