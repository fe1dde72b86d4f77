package chart;

import android.graphics.RectF;
import android.view.MotionEvent;

import chart.core.render.DefaultRenderer;
import chart.core.tools.PanHandler;
import chart.core.types.BaseChart;
import chart.core.types.RoundChart;
import chart.core.types.XyChart;

/**
 * A touch listener for panning interaction.
 */
public class PanListener implements TouchListener
{
    /** The chart renderer. */
    private DefaultRenderer renderer;
    /** The current chart. */
    private GraphicalView chart;
    /** The pan handler for the renderer. */
    private PanHandler panHandler;
    /** The zoom rectangle. */
    private RectF zoomRect = new RectF();
    /** The last x position to use for pan. */
    private float lastX;
    /** The last y position to use for pan. */
    private float lastY;
    
    /**
     * Creates a new instance.
     * @param chart the chart
     * @param renderer the chart
     */
    public PanListener(GraphicalView chart, BaseChart renderer)
    {
        this.chart = chart;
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
        if (this.renderer.isPanEnabled())
        {
            panHandler = new PanHandler(renderer);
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
        // Moves are handled only while lastX or lastY is zero or more, using the first pointer's
        // coordinates.
        if (renderer != null && action == MotionEvent.ACTION_MOVE && (lastX >= 0 || lastY >= 0))
        {
            float newX = event.getX();
            float newY = event.getY();
            // The chart repaints and the event is consumed even when panning is off.
            if (renderer.isPanEnabled())
            {
                panHandler.pan(lastX, lastY, newX, newY);
            }
            lastX = newX;
            lastY = newY;
            chart.repaint();
            return true;
        }
        else if (action == MotionEvent.ACTION_DOWN)
        {
            lastX = event.getX();
            lastY = event.getY();
            // A tap in the zoom rectangle works by thirds of its width: left zooms in, middle
            // resets, right zooms out.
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
       else if (action == MotionEvent.ACTION_UP)
       {
           // Resetting to 0 keeps the move check passing, so a later move pans from the origin.
           lastX = 0;
           lastY = 0;
       }
       // Events not handled above are consumed unless the renderer is pass-through.
       return !renderer.isPassThrough();
    }
}
