/*
 * After each edit, reports the full current text to the owner's rowListener through onValue, keyed
 * by the label given at construction, so one listener can tell which field changed.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class LabelTextWatcher implements TextWatcher {
    final RowAdapter owner;
    final String label;

    LabelTextWatcher(RowAdapter owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        owner.rowListener.onValue(label, editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
