package app.diary.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Touching the notes field reports its current text with a null key and consumes the touch.
 */
class NotesTouchListener implements View.OnTouchListener {
    final RowAdapter owner;

    NotesTouchListener(RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null key marks the value as the notes text.
        owner.rowListener.onValue(null, ((EditText) v).getText().toString());
        // Returning true consumes the touch, so the field's own touch handling does not run.
        return true;
    }
}
