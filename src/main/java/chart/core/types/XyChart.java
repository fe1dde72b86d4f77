package chart.core.types;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import chart.core.data.XyDataset;
import chart.core.data.XySeries;
import chart.core.render.SimpleSeriesRenderer;
import chart.core.render.XyRenderer;

import java.util.Map;
import java.util.TreeMap;

/**
 * A chart on x and y axes. It draws the margins, grid, labels, axes, axis titles and legend from
 * the renderer's settings and leaves the drawing of each series to the chart type. Unset axis
 * bounds are taken from the data.
 */
public abstract class XyChart extends BaseChart {
    /** The series. */
    protected final XyDataset dataset;
    /** The settings. */
    protected final XyRenderer renderer;
    /** The renderer's axis bounds when the chart was made, for a zoom reset. */
    private final double[] initialRange;
    /** The plot area of the last drawing, in canvas pixels. */
    private final RectF plotArea = new RectF();

    protected XyChart(XyDataset dataset, XyRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
        // Taken once here; a bound left unset is NaN, and resetRange puts that NaN back.
        initialRange = new double[] {renderer.getXAxisMin(), renderer.getXAxisMax(),
                renderer.getYAxisMin(), renderer.getYAxisMax()};
    }

    public XyRenderer getRenderer() {
        return renderer;
    }

    public XyDataset getDataset() {
        return dataset;
    }

    /**
     * The plot area of the last drawing; empty before the first.
     */
    public RectF getPlotArea() {
        // A copy, so callers cannot move the area that toScreenX and toScreenY read.
        return new RectF(plotArea);
    }

    /**
     * The axis bounds in force: x min, x max, y min, y max. A bound the renderer leaves unset is
     * the data's; an empty range is widened by 1 upwards.
     */
    public double[] getRange() {
        // Starting inverted lets the first point set both ends of each range.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XySeries series = dataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                minX = Math.min(minX, series.getX(k));
                maxX = Math.max(maxX, series.getX(k));
                minY = Math.min(minY, series.getY(k));
                maxY = Math.max(maxY, series.getY(k));
            }
        }
        // No points in any series: both axes fall back to 0..1.
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        // A NaN bound in the renderer is unset, and the data's bound is used instead.
        double[] range = new double[] {
                Double.isNaN(renderer.getXAxisMin()) ? minX : renderer.getXAxisMin(),
                Double.isNaN(renderer.getXAxisMax()) ? maxX : renderer.getXAxisMax(),
                Double.isNaN(renderer.getYAxisMin()) ? minY : renderer.getYAxisMin(),
                Double.isNaN(renderer.getYAxisMax()) ? maxY : renderer.getYAxisMax()};
        // One x value, or equal or crossed bounds, are widened: min 3 and max 3 give 3..4, keeping
        // the divisions in toScreenX and toScreenY off zero.
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }

    /**
     * Puts the axis bounds back to the renderer's ones when the chart was made.
     */
    public void resetRange() {
        // Bounds that were unset become NaN again and follow the data once more.
        renderer.setXAxisMin(initialRange[0]);
        renderer.setXAxisMax(initialRange[1]);
        renderer.setYAxisMin(initialRange[2]);
        renderer.setYAxisMax(initialRange[3]);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        paint.setPathEffect(null);
        // A colour of 0 is fully transparent, so the fill is skipped.
        if (renderer.getBackgroundColor() != 0) {
            paint.setStyle(Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        // The legend takes two text sizes of height below everything else.
        float legendHeight = renderer.isShowLegend() ? renderer.getLegendTextSize() * 2 : 0;
        int[] margins = renderer.getMargins();
        // The margins are read as top, left, bottom, right.
        float left = x + margins[1];
        float top = y + margins[0];
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - legendHeight;
        // A rectangle too small for the margins draws only the background and leaves the previous
        // plot area as it was.
        if (right <= left || bottom <= top) {
            return;
        }
        plotArea.set(left, top, right, bottom);
        // The margins are painted as four bands round the plot area, which is left untouched.
        if (renderer.getMarginsColor() != 0) {
            paint.setStyle(Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, top, paint);
            canvas.drawRect(x, bottom, x + width, y + height, paint);
            canvas.drawRect(x, top, left, bottom, paint);
            canvas.drawRect(right, top, x + width, bottom, paint);
        }
        // toScreenX and toScreenY below read the plot area just set.
        double[] range = getRange();

        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(0);
        TreeMap<Double, String> xLabels = labels(range[0], range[1], renderer.getXLabels(),
                renderer.getXTextLabels());
        for (Map.Entry<Double, String> label : xLabels.entrySet()) {
            float screenX = toScreenX(label.getKey(), range);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(screenX, top, screenX, bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            paint.setTextAlign(renderer.getXLabelsAlign());
            // The label baseline sits four thirds of a text size below the x axis.
            canvas.drawText(label.getValue(), screenX, bottom + renderer.getLabelsTextSize() * 4 / 3, paint);
        }
        TreeMap<Double, String> yLabels = labels(range[2], range[3], renderer.getYLabels(),
                renderer.getYTextLabels());
        for (Map.Entry<Double, String> label : yLabels.entrySet()) {
            float screenY = toScreenY(label.getKey(), range);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, screenY, right, screenY, paint);
            }
            paint.setColor(renderer.getYLabelsColor(0));
            paint.setTextAlign(renderer.getYLabelsAlign());
            // Shifting the baseline down a third of a text size roughly centres the text on its
            // grid line.
            canvas.drawText(label.getValue(), left - renderer.getYLabelsPadding(),
                    screenY + renderer.getLabelsTextSize() / 3, paint);
        }

        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getAxisTitleTextSize());
        paint.setTextAlign(Align.CENTER);
        canvas.drawText(renderer.getXTitle(), (left + right) / 2,
                bottom + renderer.getLabelsTextSize() * 4 / 3 + renderer.getAxisTitleTextSize() * 1.2f, paint);
        canvas.save();
        // Rotated about the title's own anchor, so it reads bottom to top along the left edge.
        canvas.rotate(-90, x + renderer.getAxisTitleTextSize(), (top + bottom) / 2);
        canvas.drawText(renderer.getYTitle(), x + renderer.getAxisTitleTextSize(), (top + bottom) / 2, paint);
        canvas.restore();

        // The canvas y of value 0, kept inside the plot: for a y range of 5..10 it is the bottom
        // edge, where bars then start.
        float zero = Math.max(top, Math.min(bottom, toScreenY(0, range)));
        // For example, 800 px over x 0..10 gives 80 px per unit of x.
        float xUnitWidth = (float) ((right - left) / (range[1] - range[0]));
        canvas.save();
        // Clipped so lines and bars beyond the bounds after a pan or zoom stay inside the plot
        // area.
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XySeries series = dataset.getSeriesAt(i);
            float[] points = new float[series.getItemCount() * 2];
            for (int k = 0; k < series.getItemCount(); k++) {
                points[2 * k] = toScreenX(series.getX(k), range);
                points[2 * k + 1] = toScreenY(series.getY(k), range);
            }
            // Each series starts undashed, so a dashed series does not pass its dash to the next.
            paint.setPathEffect(null);
            drawSeries(canvas, paint, points, renderer.getSeriesRendererAt(i), zero, i, xUnitWidth);
        }
        canvas.restore();
        // Cleared again so the legend is drawn solid.
        paint.setPathEffect(null);

        if (renderer.isShowLegend()) {
            drawLegend(canvas, paint, left, y + height - legendHeight / 2);
        }
    }

    /**
     * Draws one series.
     * @param canvas the canvas, clipped to the plot area
     * @param paint the paint
     * @param points the series' points in canvas pixels, x and y in turn, in ascending x
     * @param seriesRenderer the series' settings
     * @param yAxisZero the canvas y of the value 0, kept inside the plot area
     * @param seriesIndex the series' place in the dataset
     * @param xUnitWidth the width in pixels of one unit of x
     */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisZero, int seriesIndex, float xUnitWidth);

    private void drawLegend(Canvas canvas, Paint paint, float left, float centreY) {
        float size = renderer.getLegendTextSize();
        float position = left;
        paint.setTextSize(size);
        paint.setTextAlign(Align.LEFT);
        paint.setStyle(Style.FILL);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawRect(position, centreY - size / 2, position + size, centreY + size / 2, paint);
            // A gap of half a size follows the swatch, and a full size follows the title before
            // the next series.
            position += size * 1.5f;
            paint.setColor(renderer.getLabelsColor());
            String title = dataset.getSeriesAt(i).getTitle();
            canvas.drawText(title, position, centreY + size / 3, paint);
            position += paint.measureText(title) + size;
        }
    }

    /**
     * The labels of an axis: the text labels within the bounds, and count numbers evenly spread
     * from min to max where no text label stands.
     */
    private TreeMap<Double, String> labels(double min, double max, int count, TreeMap<Double, String> textLabels) {
        TreeMap<Double, String> result = new TreeMap<Double, String>();
        for (int i = 0; i < count; i++) {
            // Count 5 over 0..10 gives 0, 2.5, 5, 7.5 and 10; count 1 gives only min, and 0 or
            // less gives no numbers.
            double value = count == 1 ? min : min + i * (max - min) / (count - 1);
            result.put(value, format(value));
        }
        // A text label replaces the number at the same value; text labels outside the bounds are
        // dropped.
        for (Map.Entry<Double, String> label : textLabels.entrySet()) {
            if (label.getKey() >= min && label.getKey() <= max) {
                result.put(label.getKey(), label.getValue());
            }
        }
        return result;
    }

    private static String format(double value) {
        // Whole numbers print without a decimal point; others round to two places, so 2.456 prints
        // 2.46.
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100) / 100.0);
    }

    private float toScreenX(double value, double[] range) {
        return (float) (plotArea.left + (value - range[0]) * plotArea.width() / (range[1] - range[0]));
    }

    private float toScreenY(double value, double[] range) {
        // Screen y grows downwards, so the lower bound maps to the bottom edge.
        return (float) (plotArea.bottom - (value - range[2]) * plotArea.height() / (range[3] - range[2]));
    }
}
