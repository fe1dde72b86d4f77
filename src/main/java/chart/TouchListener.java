package chart;

import android.view.MotionEvent;

/**
 * Receives the touch events of a chart view.
 */
public interface TouchListener {
    /**
     * Handles one touch event.
     * @param event the touch event
     * @return true if the event was consumed
     */
    boolean onTouch(MotionEvent event);
}
