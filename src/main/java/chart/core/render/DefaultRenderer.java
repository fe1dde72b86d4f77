package chart.core.render;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * The settings shared by every chart: text sizes, colours, margins, the legend and grid switches,
 * pan and zoom, and one series renderer per series.
 */
public class DefaultRenderer {
    /** Chart title text size. */
    private float chartTitleTextSize = 15;
    /** Axis label text size. */
    private float labelsTextSize = 10;
    /** Legend text size. */
    private float legendTextSize = 12;
    /** Whether the legend is drawn under the chart. */
    private boolean showLegend = true;
    /** Whether grid lines are drawn at the labels. */
    private boolean showGrid;
    /** Background colour of the whole chart; 0 leaves it transparent. */
    private int backgroundColor;
    /** Axis line colour. */
    private int axesColor = Color.LTGRAY;
    /** Axis title colour. */
    private int labelsColor = Color.LTGRAY;
    /** Grid line colour. */
    private int gridColor = Color.argb(75, 200, 200, 200);
    /** Margins around the plot area in pixels: top, left, bottom, right. */
    private int[] margins = new int[] {20, 30, 10, 20};
    /** Whether the chart can be panned. */
    private boolean panEnabled = true;
    /** Whether the chart can be zoomed. */
    private boolean zoomEnabled = true;
    /** Whether touches the chart does not use go on to the views beneath it. */
    private boolean passThrough;
    /** The series renderers, one for each dataset series. */
    private final ArrayList<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();

    public void setChartTitleTextSize(float chartTitleTextSize) {
        this.chartTitleTextSize = chartTitleTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
        this.legendTextSize = legendTextSize;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public int[] getMargins() {
        // Returns the held array itself, so changing its values changes the margins.
        return margins;
    }

    /**
     * Sets the margins around the plot area.
     * @param margins top, left, bottom and right, in pixels
     */
    public void setMargins(int[] margins) {
        // Keeps the given array rather than a copy. It should hold four values: top, left, bottom,
        // right.
        this.margins = margins;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    /**
     * Protected, so subclasses decide this. XyRenderer sets it from its per-axis switches.
     */
    protected void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    /**
     * Adds the renderer of the next series.
     * @param renderer the series renderer
     */
    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        // Add renderers in the same order as the dataset's series, since the two are matched by
        // index.
        seriesRenderers.add(renderer);
    }

    public int getSeriesCount() {
        return seriesRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        // Throws IndexOutOfBoundsException when there are fewer renderers than the requested
        // index.
        return seriesRenderers.get(index);
    }
}
