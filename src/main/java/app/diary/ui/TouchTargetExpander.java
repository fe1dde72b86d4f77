/*
 * Runnable that widens a button's tap area and installs the larger area as a touch delegate on a
 * given view.
 */
package app.diary.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

class TouchTargetExpander implements Runnable {
    final Button button;
    final View target;

    TouchTargetExpander(RowAdapter rowAdapter, Button button, View layout) {
        this.button = button;
        this.target = layout;
    }

    @Override
    public void run() {
        // Enlarge the button's touch area and hand it to the parent view
        Rect hit = new Rect();
        // getHitRect is in the parent's coordinates, so target must be the button's parent and
        // this must run after layout.
        button.getHitRect(hit);
        // A hit rect of 0,0,100,40 becomes -1,-1,110,50.
        hit.top -= 1;
        hit.left -= 1;
        hit.bottom += 10;
        hit.right += 10;
        target.setTouchDelegate(new TouchDelegate(hit, button));
    }
}
