package chart;

import android.graphics.RectF;
import android.view.MotionEvent;

import chart.core.render.DefaultRenderer;
import chart.core.tools.PanHandler;
import chart.core.tools.ZoomHandler;
import chart.core.types.BaseChart;
import chart.core.types.RoundChart;
import chart.core.types.XyChart;

/**
 * A touch listener for zoom and pan interaction.
 */
public class ZoomPanListener implements TouchListener
{
    /** The chart renderer. */
    private DefaultRenderer renderer;
    /** The current chart. */
    private GraphicalView chart;
    /** The pan handler for the renderer. */
    private PanHandler panHandler;
    /** The zoom handler for the renderer. */
    private ZoomHandler zoomHandler;
    /** The zoom rectangle. */
    private RectF zoomRect = new RectF();
    /** The last x position to use for pan. */
    private float lastX;
    /** The last y position to use for pan. */
    private float lastY;
    /** The last second x position to use for zoom. */
    private float secondX;
    /** The last second y position to use for zoom. */
    private float secondY;
    
    /**
     * Creates a new instance.
     * @param chart the chart
     * @param renderer the chart
     */
    public ZoomPanListener(GraphicalView chart, BaseChart renderer)
    {
        this.chart = chart;
        // ACTION_DOWN hit-tests against this rectangle taken from the chart.
        zoomRect = this.chart.getZoomRectangle();
        // Any chart that is not an XyChart is cast to RoundChart, so other types throw
        // ClassCastException.
        if (renderer instanceof XyChart)
        {
            this.renderer = ((XyChart) renderer).getRenderer();
        }
        else
        {
            this.renderer = ((RoundChart) renderer).getRenderer();
        }
        // Handlers are created only if the renderer flag is set at construction; onTouch checks
        // the flags again before using one.
        if (this.renderer.isPanEnabled())
        {
            panHandler = new PanHandler(renderer);
        }
        if (this.renderer.isZoomEnabled())
        {
            zoomHandler = new ZoomHandler(renderer, true, 1.0f);
        }
    }

    /**
     * Should be called for the touch screen events.
     * @param event the touch event
     */
    @Override
    public boolean onTouch(MotionEvent event)
    {
        int action = event.getAction();
        // lastX and lastY set to -1 by a pointer lifting make moves ignored until the next
        // ACTION_DOWN; 0 still counts.
        if (renderer != null && action == MotionEvent.ACTION_MOVE && (lastX >= 0 || lastY >= 0))
        {
        	float newX = event.getX(0);
        	float newY = event.getY(0);
            if (event.getPointerCount() > 1 && (secondX >= 0 || secondY >= 0) && renderer.isZoomEnabled())
            {
            	float secondNewX = event.getX(1);
            	float secondNewY = event.getY(1);
            	// This is the spread ratio, current over previous. For example, fingers now 200 px
            	// apart horizontally, previously 100, give 2.0, which applyZoom clamps to 1.1 and
            	// then skips.
            	float firstDX = Math.abs(newX - secondNewX);
            	float firstDY = Math.abs (newY - secondNewY);
            	float secondDX = Math.abs(lastX - secondX);
            	float secondDY = Math.abs(lastY - secondY);
            	float slope1 = Math.abs(newY - lastY) / Math.abs(newX - lastX);
            	float slope2 = Math.abs(secondNewY - secondY) / Math.abs(secondNewX - secondX);
            	// Slope 0.25 is about 14 degrees and 3.73 about 75 degrees from horizontal. A zero
            	// x move gives an infinite slope, and 0/0 gives NaN, which fails both tests.
            	if (slope1 <= 0.25 && slope2 <= 0.25) {
            		// both fingers move nearly horizontally
            		applyZoom(firstDX / secondDX, 1);
            	} else if (slope1 >= 3.73 && slope2 >= 3.73) {
            		// both fingers move nearly vertically
            		applyZoom(firstDY / secondDY, 2);
            	} else {
            		// For mixed directions, the axis the first finger moved more along picks the
            		// ratio, with orientation 0.
            		if (Math.abs(newX - lastX) >= Math.abs (newY - lastY)) {
            			applyZoom(firstDX / secondDX, 0);
            		} else {
            			applyZoom(firstDY / secondDY, 0);
            		}
            	}
            	secondX = secondNewX;
            	secondY = secondNewY;
            }
            else if (renderer.isPanEnabled())
            {
            	panHandler.pan(lastX, lastY, newX, newY);
	            // A pan leaves the second-finger position at 0, and the next two-finger move
	            // measures from that.
	            secondX = 0;
	            secondY = 0;
            } 
       	 	lastX = newX;
            lastY = newY;
            chart.repaint();
            return true;
        }
        else if (action == MotionEvent.ACTION_DOWN)
        {
            lastX = event.getX(0);
            lastY = event.getY(0);
            // A tap in the zoom rectangle acts as three buttons split by thirds of its width. For
            // example, with left 0 and width 90, x below 30 zooms in, below 60 resets, and the
            // rest zooms out.
            if (renderer != null && renderer.isZoomEnabled() && zoomRect.contains(lastX, lastY))
            {
            	if (lastX < zoomRect.left + zoomRect.width() / 3f){
            		chart.zoomIn();
            	} else if (lastX < zoomRect.left + zoomRect.width() * 2f / 3f) {
            		chart.zoomReset();
            	} else {
            		chart.zoomOut();
            	}
                return true;
            }
       }
       else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
       {
           // ACTION_UP leaves 0, a valid pan origin, while ACTION_POINTER_UP overrides with -1 to
           // block moves until the next down.
           lastX = 0;
           lastY = 0;
           secondX = 0;
           secondY = 0;
           if (action == MotionEvent.ACTION_POINTER_UP) {
        	   lastX = -1;
        	   lastY = -1;
           }
       }
       // Events not handled above are consumed unless the renderer is pass-through.
       return !renderer.isPassThrough();
    }
    
    private void applyZoom(float zoom, int orientation) {
		// After clamping, the float bounds 0.9f and 1.1f fail the strict double comparison, so
		// only ratios strictly inside them reach the handler. For example, 1.05 is applied, while
		// 1.3 clamps to 1.1 and is dropped.
		zoom = Math.max(zoom, 0.9f);
		zoom = Math.min(zoom, 1.1f);
		if (zoom > 0.9 && zoom < 1.1) {
			zoomHandler.setZoomScale(zoom);
			zoomHandler.setZoomType(orientation);
		}
    }
}
