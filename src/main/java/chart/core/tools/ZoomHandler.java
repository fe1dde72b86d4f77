package chart.core.tools;

import chart.core.render.XyRenderer;
import chart.core.types.BaseChart;
import chart.core.types.XyChart;

/**
 * Zooms an XY chart about the centre of its axis bounds. Zooming in by a scale divides the
 * shown span by it; zooming out multiplies it. Charts without axes are left as they are.
 */
public class ZoomHandler {
    /** Zoom on both axes. */
    public static final int BOTH_AXES = 0;
    /** Zoom on the x axis. */
    public static final int X_AXIS = 1;
    /** Zoom on the y axis. */
    public static final int Y_AXIS = 2;
    /** The chart. */
    private final BaseChart chart;
    /** True to zoom in, false to zoom out. */
    private final boolean zoomIn;
    /** The zoom scale. */
    private float zoomScale;

    /**
     * @param chart the chart
     * @param zoomIn true to zoom in, false to zoom out
     * @param zoomScale the zoom scale
     */
    public ZoomHandler(BaseChart chart, boolean zoomIn, float zoomScale) {
        this.chart = chart;
        this.zoomIn = zoomIn;
        this.zoomScale = zoomScale;
    }

    /**
     * Takes effect on the next call to setZoomType.
     */
    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
    }

    /**
     * Zooms the axes of the type by the zoom scale.
     * @param zoomType BOTH_AXES, X_AXIS or Y_AXIS
     */
    public void setZoomType(int zoomType) {
        // A zero or negative scale would collapse or flip the bounds, so such a scale changes
        // nothing.
        if (!(chart instanceof XyChart) || zoomScale <= 0) {
            return;
        }
        XyChart xyChart = (XyChart) chart;
        XyRenderer renderer = xyChart.getRenderer();
        if (!renderer.isZoomEnabled()) {
            return;
        }
        double[] range = xyChart.getRange();
        // Zooming in by 2 halves the span: x bounds 0..10 become 2.5..7.5 about the centre 5.
        double factor = zoomIn ? 1 / zoomScale : zoomScale;
        // A zoomType other than the three constants changes neither axis.
        if (zoomType == BOTH_AXES || zoomType == X_AXIS) {
            double centre = (range[0] + range[1]) / 2;
            double half = (range[1] - range[0]) / 2 * factor;
            // From here on these bounds are set in the renderer, so they no longer follow the
            // data.
            renderer.setXAxisMin(centre - half);
            renderer.setXAxisMax(centre + half);
        }
        if (zoomType == BOTH_AXES || zoomType == Y_AXIS) {
            double centre = (range[2] + range[3]) / 2;
            double half = (range[3] - range[2]) / 2 * factor;
            renderer.setYAxisMin(centre - half);
            renderer.setYAxisMax(centre + half);
        }
    }
}
