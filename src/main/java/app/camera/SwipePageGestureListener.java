/*
 * Turns horizontal flings on the diary page into value selections: a leftward fling sends 2 and a
 * rightward fling sends 1.
 */
package app.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipePageGestureListener
extends GestureDetector.SimpleOnGestureListener {

    SwipePageGestureListener(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Flings that travel more than 150 pixels vertically are not treated as page swipes.
            if (Math.abs(e1.getY() - e2.getY()) > 150.0f) {
                return false;
            }
            // Example: a start x of 400, an end x of 250 and a velocity of -800 give travel 150
            // and speed 800, both over 100, so value 2 is sent.
            if (e1.getX() - e2.getX() > 100.0f && Math.abs(velocityX) > 100.0f) {
                this.fragment.valueSelectedListener.onValueSelected(2);
                return true;
            }
            if (e2.getX() - e1.getX() > 100.0f && Math.abs(velocityX) > 100.0f) {
                this.fragment.valueSelectedListener.onValueSelected(1);
                return true;
            }
        }
        catch (Exception e) {
        }
        // Short or slow flings, and any exception such as a null start event, return false.
        return false;
    }

    final DiaryPageFragment fragment;
}
