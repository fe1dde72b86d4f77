/*
 * After each edit, sends the whole current text to the owner's rowListener through onValue with a
 * null key. The before-change and on-change hooks do nothing.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ResetTextWatcher implements TextWatcher {
    final RowAdapter owner;

    ResetTextWatcher(RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        owner.rowListener.onValue(null, editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
