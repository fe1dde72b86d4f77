/*
 * Widens a button's touch area by setting a touch delegate on its parent view; it needs the button
 * already laid out, or the hit rect is empty.
 */
package app.diary.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

class TouchAreaExpander implements Runnable {
    final Button button;
    final View parentView;

    TouchAreaExpander(RowAdapter owner, Button button, View parentView) {
        this.button = button;
        this.parentView = parentView;
    }

    @Override
    public void run() {
        Rect delagate = new Rect();
        button.getHitRect(delagate);
        // Hit rect (10,10,50,30) grows to (9,9,60,40): 1 pixel up and left, 10 pixels down and
        // right.
        delagate.top--;
        delagate.left--;
        delagate.bottom += 10;
        delagate.right += 10;
        parentView.setTouchDelegate(new TouchDelegate(delagate, button));
    }
}
