/*
 * After each edit, reports the full current text to the owner's rowListener through onValue, keyed
 * by the object given at construction, so one listener can tell rows apart.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ValueTextWatcher implements TextWatcher {
    final RowAdapter owner;
    final Object value;

    ValueTextWatcher(RowAdapter owner, Object value) {
        this.owner = owner;
        this.value = value;

    }

    @Override
    public void afterTextChanged(Editable editable) {
        owner.rowListener.onValue(value, editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
