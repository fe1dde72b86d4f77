package chart.core.types;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A chart that draws itself into a rectangle of a canvas.
 */
public abstract class BaseChart {
    /**
     * Draws the chart.
     * @param canvas the canvas
     * @param x the left of the rectangle
     * @param y the top of the rectangle
     * @param width the rectangle width
     * @param height the rectangle height
     * @param paint the paint to draw with
     */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
