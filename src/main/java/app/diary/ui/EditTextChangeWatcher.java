/*
 * Reports each edit of a text field to the owner's checkListener as the target object plus the
 * field's full current text; only afterTextChanged acts, so every change, such as each keystroke,
 * sends one update.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class EditTextChangeWatcher implements TextWatcher {
    final RowAdapter2 owner;
    final Object target;

    EditTextChangeWatcher(RowAdapter2 owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        owner.checkListener.onValue(target, s.toString());
    }
}
