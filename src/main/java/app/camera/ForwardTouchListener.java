/*
 * Passes every touch on the view to the page's gestureDetector, and reports the event as consumed
 * exactly when the detector handles it.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;

class ForwardTouchListener implements View.OnTouchListener {
    final DiaryPageFragment page;

    ForwardTouchListener(DiaryPageFragment page) {
        super();
        this.page = page;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return this.page.gestureDetector.onTouchEvent(event);
    }
}
