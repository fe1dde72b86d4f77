package chart.core.types;

import android.graphics.Canvas;
import android.graphics.Paint;

import chart.core.data.XyDataset;
import chart.core.render.SimpleSeriesRenderer;
import chart.core.render.XyRenderer;

/**
 * An XY chart that draws each series as its own type: XyCombinedChart.TYPE as a line with
 * points, XyRangeChart.TYPE as bars.
 */
public class CombinedChart extends XyChart {
    /** The chart that draws each series. */
    private final XyChart[] seriesCharts;

    /**
     * @param dataset the series
     * @param renderer the settings
     * @param types the type of each series
     * @throws IllegalArgumentException for a type that is not a line or bar type
     */
    public CombinedChart(XyDataset dataset, XyRenderer renderer, String[] types) {
        super(dataset, renderer);
        // drawSeries picks the chart by seriesIndex, so types needs an entry for each series in
        // the dataset.
        seriesCharts = new XyChart[types.length];
        for (int i = 0; i < types.length; i++) {
            if (XyCombinedChart.TYPE.equals(types[i])) {
                // Smoothness 0, so line series in a combined chart are drawn straight.
                seriesCharts[i] = new XyCombinedChart(dataset, renderer, 0);
            } else if (XyRangeChart.TYPE.equals(types[i])) {
                // Each bar chart sizes and places its bars over all the dataset's series, line
                // series included, so bars leave room for every series.
                seriesCharts[i] = new XyRangeChart(dataset, renderer, RangeProvider.DEFAULT);
            } else {
                throw new IllegalArgumentException("Unknown chart type " + types[i]);
            }
        }
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisZero, int seriesIndex, float xUnitWidth) {
        seriesCharts[seriesIndex].drawSeries(canvas, paint, points, seriesRenderer, yAxisZero,
                seriesIndex, xUnitWidth);
    }
}
