package chart.core.render;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of an XY chart: axis titles and ranges, labels, points and bars, and which axes
 * can be panned. An axis bound left unset is taken from the data.
 */
public class XyRenderer extends DefaultRenderer {
    /** The x axis title. */
    private String xTitle = "";
    /** The y axis title. */
    private String yTitle = "";
    /** The axis title text size. */
    private float axisTitleTextSize = 12;
    /** Axis bounds; NaN means unset. */
    private double xAxisMin = Double.NaN;
    /**
     * Test these with Double.isNaN. Comparing with == Double.NaN is always false.
     */
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    /** Number of evenly spaced numeric labels on each axis; 0 draws none. */
    private int xLabels = 5;
    private int yLabels = 5;
    /** Text labels by axis value. */
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final TreeMap<Double, String> yTextLabels = new TreeMap<Double, String>();
    /** The point size in pixels. */
    private float pointSize = 3;
    /** The bar width in pixels; 0 or less works it out from the spacing. */
    private float barWidth = -1;
    /** The gap between bars as a share of a bar's width. */
    private double barSpacing = 0;
    /** The colour of the margins; 0 leaves them transparent. */
    private int marginsColor;
    /** Label alignment against the label's position. */
    private Align xLabelsAlign = Align.CENTER;
    private Align yLabelsAlign = Align.CENTER;
    /** The gap between the y labels and the y axis in pixels. */
    private float yLabelsPadding;
    /** The x label colour. */
    private int xLabelsColor = Color.LTGRAY;
    /** The y label colour of each scale. */
    private final Map<Integer, Integer> yLabelsColors = new HashMap<Integer, Integer>();
    /** Whether each axis pans. */
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        axisTitleTextSize = textSize;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    /**
     * Passing Double.NaN unsets the bound, so it is taken from the data again.
     */
    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    /**
     * Shows text at an x value, replacing any text there.
     */
    public synchronized void addXTextLabel(double x, String text) {
        // Keys are exact doubles, so text at 1.0 and at 1.0000001 become two separate labels.
        xTextLabels.put(x, text);
    }

    public synchronized TreeMap<Double, String> getXTextLabels() {
        // Returns a copy, so callers can iterate in ascending order while another thread adds
        // labels.
        return new TreeMap<Double, String>(xTextLabels);
    }

    /**
     * Shows text at a y value, replacing any text there.
     */
    public synchronized void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public synchronized TreeMap<Double, String> getYTextLabels() {
        return new TreeMap<Double, String>(yTextLabels);
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * A width of 0 or less goes back to the width worked out from the spacing.
     */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(double spacing) {
        // A share of the bar width. For example, 0.5 with 20 px bars leaves 10 px between them.
        barSpacing = spacing;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Align align) {
        xLabelsAlign = align;
    }

    public Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Align align) {
        yLabelsAlign = align;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /**
     * The y label colour of a scale; a scale never set uses the default label colour.
     */
    public int getYLabelsColor(int scale) {
        Integer color = yLabelsColors.get(scale);
        // LTGRAY matches the default x label colour.
        return color == null ? Color.LTGRAY : color;
    }

    public void setYLabelsColor(int scale, int color) {
        // Setting a colour again for the same scale replaces the previous one.
        yLabelsColors.put(scale, color);
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    /**
     * Sets which axes pan; the chart pans at all when either does.
     */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
        // Calls the inherited protected setter, so the chart pans whenever either axis does. For
        // example, (false, true) still pans.
        setPanEnabled(enabledX || enabledY);
    }
}
