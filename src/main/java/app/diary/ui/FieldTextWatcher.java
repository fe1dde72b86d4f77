/*
 * Reports each edit of a text field to the row adapter's listener, keyed by the label given at
 * construction.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class FieldTextWatcher implements android.text.TextWatcher {
    final RowAdapter owner;
    final String value;

    FieldTextWatcher(RowAdapter rowAdapter, String label) {
        this.owner = rowAdapter;
        this.value = label;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs after every change, so each keystroke sends the whole current text, not just
        // the typed characters.
        owner.rowListener.onValue(value, s.toString());
    }
}
