/*
 * Widens the switch's touchable area, when run, and installs it as a TouchDelegate on the touch
 * area view.
 */
package app.diary.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Switch;

class SwitchTouchAreaExpander implements Runnable {
    final Switch switchView;
    final View touchArea;

    SwitchTouchAreaExpander(RowAdapter owner, Switch switchView, View touchArea) {
        this.switchView = switchView;
        this.touchArea = touchArea;
    }

    @Override
    public void run() {
        Rect r = new Rect();

        // make hit area bigger
        switchView.getHitRect(r);
        r.top--;
        r.left--;
        r.bottom += 10;
        r.right += 10;
        touchArea.setTouchDelegate(new TouchDelegate(r, switchView));
    }
}
