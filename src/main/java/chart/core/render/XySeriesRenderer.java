package chart.core.render;

import chart.core.types.PointStyle;

/**
 * How one XY series is drawn: colour, line width and pattern, and the style of its points.
 */
public class XySeriesRenderer extends SimpleSeriesRenderer {
    /** The point style; null draws no points. */
    private PointStyle pointStyle;
    /** Whether points are filled or only outlined. */
    private boolean fillPoints;
    /** The line width in pixels. */
    private float lineWidth = 1;
    /** The line pattern; null draws a solid line. */
    private BasicStroke stroke;

    /**
     * Read by the line chart to choose whether to draw points; only POINT draws them.
     */
    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * The line chart uses this as the stroke width of the series line; its points are drawn with
     * width 1 whatever this is.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * The line chart turns this stroke's intervals into a dash effect with phase 0.
     */
    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }
}
