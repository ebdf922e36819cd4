package app.scan;

public class ZoomSetting implements ImageAdjustments {
    public Point m_centerPoint;
    public double m_score;

    /**
     * Starts at score 100; otherPoint is not kept.
     */
    public ZoomSetting(Point centerPoint, Point otherPoint) {
        m_centerPoint = centerPoint;
        m_score = 100;
    }

    /**
     * The pair's weight becomes the score, converted through float.
     */
    public ZoomSetting(PointPair cutPoint) {
        m_centerPoint = cutPoint.first;
        m_score = cutPoint.weight.floatValue();
    }

    @Override
    public double getScore() { return m_score; }

    @Override
    public Point getPoint() { return m_centerPoint; }

    @Override
    public void setPoint(Point filter) { m_centerPoint = filter; }
};
