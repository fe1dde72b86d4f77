package chart.core.types;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import chart.core.data.XyDataset;
import chart.core.render.SimpleSeriesRenderer;
import chart.core.render.XyRenderer;
import chart.core.render.XySeriesRenderer;

/**
 * A line chart: each series is a line through its points, curved by the smoothness, with the
 * series renderer's points drawn on it.
 */
public class XyCombinedChart extends XyChart {
    /** The type name of this chart in a combined chart. */
    public static final String TYPE = "Line";
    /** How far the curve's control points reach towards the neighbouring points; 0 draws straight lines. */
    private final float smoothness;

    /**
     * @param dataset the series
     * @param renderer the settings
     * @param smoothness the curve's smoothness, 0 for straight lines
     */
    public XyCombinedChart(XyDataset dataset, XyRenderer renderer, float smoothness) {
        super(dataset, renderer);
        this.smoothness = smoothness;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisZero, int seriesIndex, float xUnitWidth) {
        // A series renderer without line settings gives a solid line of width 1 and no points.
        XySeriesRenderer xyRenderer = seriesRenderer instanceof XySeriesRenderer
                ? (XySeriesRenderer) seriesRenderer : new XySeriesRenderer();
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(xyRenderer.getLineWidth());
        if (xyRenderer.getStroke() != null) {
            paint.setPathEffect(new DashPathEffect(xyRenderer.getStroke().getIntervals(), 0));
        }
        // A single point draws no line, only its point when a style is set.
        int count = points.length / 2;
        if (count > 1) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 0; i < count - 1; i++) {
                // At either end the missing neighbour is the end point itself, so the curve's
                // direction there comes from one side only.
                int previous = Math.max(i - 1, 0);
                int next = i + 1;
                int afterNext = Math.min(i + 2, count - 1);
                // With smoothness 0.2 and neighbours 100 px apart in x, the first control point
                // lies 20 px to the right of the point.
                float control1X = points[2 * i] + (points[2 * next] - points[2 * previous]) * smoothness;
                float control1Y = points[2 * i + 1] + (points[2 * next + 1] - points[2 * previous + 1]) * smoothness;
                // With smoothness 0, both control points coincide with the segment's ends, which
                // gives straight segments.
                float control2X = points[2 * next] - (points[2 * afterNext] - points[2 * i]) * smoothness;
                float control2Y = points[2 * next + 1] - (points[2 * afterNext + 1] - points[2 * i + 1]) * smoothness;
                path.cubicTo(control1X, control1Y, control2X, control2Y, points[2 * next], points[2 * next + 1]);
            }
            canvas.drawPath(path, paint);
        }
        // Points are drawn without the line's dash.
        paint.setPathEffect(null);
        if (xyRenderer.getPointStyle() == PointStyle.POINT) {
            paint.setStyle(xyRenderer.isFillPoints() ? Style.FILL : Style.STROKE);
            paint.setStrokeWidth(1);
            for (int i = 0; i < count; i++) {
                // The radius is the chart renderer's point size, the same for every series.
                canvas.drawCircle(points[2 * i], points[2 * i + 1], renderer.getPointSize(), paint);
            }
        }
    }
}
