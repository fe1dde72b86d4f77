package chart.core.tools;

import android.graphics.RectF;

import chart.core.render.XyRenderer;
import chart.core.types.BaseChart;
import chart.core.types.XyChart;

/**
 * Moves an XY chart's axis bounds with a finger drag, on the axes the renderer lets pan. Charts
 * without axes are left as they are.
 */
public class PanHandler {
    /** The chart. */
    private final BaseChart chart;

    public PanHandler(BaseChart chart) {
        this.chart = chart;
    }

    /**
     * Pans by a drag from the old to the new position, in view pixels: the data follows the
     * finger.
     */
    public void pan(float oldX, float oldY, float newX, float newY) {
        if (!(chart instanceof XyChart)) {
            return;
        }
        XyChart xyChart = (XyChart) chart;
        RectF area = xyChart.getPlotArea();
        // Before the first drawing the plot area is empty, so there is nothing to pan; this also
        // keeps the divisions below off zero.
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        double[] range = xyChart.getRange();
        XyRenderer renderer = xyChart.getRenderer();
        if (renderer.isPanXEnabled()) {
            // A drag of 100 px to the left over a 1000 px wide plot showing x 0..50 moves both
            // bounds up by 5, to 5..55.
            double deltaX = (oldX - newX) * (range[1] - range[0]) / area.width();
            renderer.setXAxisMin(range[0] + deltaX);
            renderer.setXAxisMax(range[1] + deltaX);
        }
        if (renderer.isPanYEnabled()) {
            // Screen y grows downwards, so the sign is the other way round: dragging down raises
            // both y bounds.
            double deltaY = (newY - oldY) * (range[3] - range[2]) / area.height();
            renderer.setYAxisMin(range[2] + deltaY);
            renderer.setYAxisMax(range[3] + deltaY);
        }
    }
}
