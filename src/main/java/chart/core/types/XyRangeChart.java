package chart.core.types;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import chart.core.data.XyDataset;
import chart.core.render.SimpleSeriesRenderer;
import chart.core.render.XyRenderer;

/**
 * A bar chart: each point is a bar from 0 to its value, centred on its x; the bars of the series
 * share the x value as the range provider says.
 */
public class XyRangeChart extends XyChart {
    /** The type name of this chart in a combined chart. */
    public static final String TYPE = "Bar";
    /** How the series share an x value. */
    private final RangeProvider provider;

    /**
     * @param dataset the series
     * @param renderer the settings
     * @param provider how the series share an x value
     */
    public XyRangeChart(XyDataset dataset, XyRenderer renderer, RangeProvider provider) {
        super(dataset, renderer);
        this.provider = provider;
    }

    /**
     * With DEFAULT the group of bars at an x is one x unit narrowed by the bar spacing, or the
     * renderer's bar width for each bar when that is set.
     */
    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisZero, int seriesIndex, float xUnitWidth) {
        int seriesCount = dataset.getSeriesCount();
        float barWidth;
        // A set bar width applies to each bar and ignores the x unit width and the spacing.
        if (renderer.getBarWidth() > 0) {
            barWidth = renderer.getBarWidth();
        } else {
            // 80 px per x unit, spacing 0.6 and 2 series give a 50 px group of 25 px bars.
            barWidth = (float) (xUnitWidth / (1 + renderer.getBarSpacing())) / seriesCount;
        }
        // A provider other than DEFAULT centres each bar on its x, so series overlap.
        float offset = -barWidth / 2;
        if (provider == RangeProvider.DEFAULT) {
            // The group is centred on x: with 2 series of 25 px bars, series 0 starts 25 px left
            // of x and series 1 starts at x.
            offset = -barWidth * seriesCount / 2 + barWidth * seriesIndex;
        }
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Style.FILL);
        for (int i = 0; i < points.length; i += 2) {
            float left = points[i] + offset;
            // Each bar runs between its value and the zero line, so negative values hang below it.
            canvas.drawRect(left, Math.min(points[i + 1], yAxisZero), left + barWidth,
                    Math.max(points[i + 1], yAxisZero), paint);
        }
    }
}
