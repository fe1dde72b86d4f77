package chart.core.render;

import android.graphics.Color;

/**
 * How one series is drawn: its colour.
 */
public class SimpleSeriesRenderer {
    /** The series colour. */
    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    /**
     * Sets the colour of the series' lines, points or bars.
     * @param color the colour
     */
    public void setColor(int color) {
        // An ARGB int, so the alpha counts: 0 is fully transparent.
        this.color = color;
    }
}
