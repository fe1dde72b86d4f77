package chart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import chart.core.render.DefaultRenderer;
import chart.core.tools.ZoomHandler;
import chart.core.types.BaseChart;
import chart.core.types.RoundChart;
import chart.core.types.XyChart;

/**
 * The view that shows a chart. Touches pan and zoom it (pinch zoom where the screen takes two
 * fingers); while zoom is on, three buttons in the bottom right corner zoom in, reset and zoom
 * out.
 */
public class GraphicalView extends View {
    /** The scale of one tap on a zoom button. */
    private static final float ZOOM_RATE = 1.5f;
    /** The chart. */
    private final BaseChart chart;
    /** The chart settings. */
    private final DefaultRenderer renderer;
    /** The zoom buttons' rectangle; empty while zoom is off. */
    private final RectF zoomRect = new RectF();
    /** Zooms in for the zoom in button. */
    private final ZoomHandler zoomInHandler;
    /** Zooms out for the zoom out button. */
    private final ZoomHandler zoomOutHandler;
    /** Handles the touches. */
    private final TouchListener touchListener;
    /** The paint. */
    private final Paint paint = new Paint();

    /**
     * @param context the context
     * @param chart the chart, an XyChart or a RoundChart
     */
    public GraphicalView(Context context, BaseChart chart) {
        super(context);
        this.chart = chart;
        // Any chart that is not an XyChart is cast to RoundChart, which throws ClassCastException
        // for other types.
        if (chart instanceof XyChart) {
            renderer = ((XyChart) chart).getRenderer();
        } else {
            renderer = ((RoundChart) chart).getRenderer();
        }
        zoomInHandler = new ZoomHandler(chart, true, ZOOM_RATE);
        zoomOutHandler = new ZoomHandler(chart, false, ZOOM_RATE);
        // Pinch zoom needs two fingers, so a device without multitouch gets panning only.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            touchListener = new ZoomPanListener(this, chart);
        } else {
            touchListener = new PanListener(this, chart);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The chart fills the whole view and the zoom buttons are drawn over it.
        chart.draw(canvas, 0, 0, width, height, paint);
        if (renderer.isZoomEnabled()) {
            // Button side is an eighth of the shorter view side, with a floor of 24 px. For
            // example, 480x800 gives size 60 and margin 15.
            float size = Math.max(24, Math.min(width, height) / 8f);
            float margin = size / 4;
            // Three square buttons in a row, anchored to the bottom right. At 480x800 the
            // rectangle runs from 285,725 to 465,785.
            zoomRect.set(width - margin - size * 3, height - margin - size, width - margin, height - margin);
            String[] labels = {"+", "1:1", "-"};
            // The paint is shared with the chart, so any path effect the chart left on it is
            // dropped first.
            paint.setPathEffect(null);
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(size / 2);
            for (int i = 0; i < labels.length; i++) {
                float left = zoomRect.left + size * i;
                paint.setStyle(Style.FILL);
                paint.setColor(Color.argb(175, 150, 150, 150));
                // The 2 px inset on each side leaves a gap between neighbouring buttons.
                canvas.drawRect(left + 2, zoomRect.top, left + size - 2, zoomRect.bottom, paint);
                paint.setColor(Color.WHITE);
                // The baseline sits a third of the size above the bottom, which roughly centres
                // the half-size text.
                canvas.drawText(labels[i], left + size / 2, zoomRect.bottom - size / 3, paint);
            }
        } else {
            // Without this, the button area from an earlier draw with zoom on would stay in place.
            zoomRect.setEmpty();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is asked only while pan or zoom is on. If it is not asked, or it returns
        // false, the default View handling runs.
        if ((renderer.isPanEnabled() || renderer.isZoomEnabled()) && touchListener.onTouch(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The zoom buttons' rectangle, in view pixels; the same object is kept and updated on each
     * drawing.
     */
    public RectF getZoomRectangle() {
        return zoomRect;
    }

    /**
     * Draws the chart again; may be called from any thread.
     */
    public void repaint() {
        postInvalidate();
    }

    public void zoomIn() {
        zoomInHandler.setZoomType(ZoomHandler.BOTH_AXES);
        repaint();
    }

    public void zoomOut() {
        zoomOutHandler.setZoomType(ZoomHandler.BOTH_AXES);
        repaint();
    }

    /**
     * Shows the axis bounds the chart was made with again.
     */
    public void zoomReset() {
        if (chart instanceof XyChart) {
            ((XyChart) chart).resetRange();
        }
        repaint();
    }
}
