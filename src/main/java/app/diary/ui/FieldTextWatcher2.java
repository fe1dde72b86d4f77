/*
 * Reports each edit of a text field to the second row adapter's check listener, keyed by the label
 * given at construction.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class FieldTextWatcher2 implements android.text.TextWatcher {
    final RowAdapter2 owner;
    final String value;

    FieldTextWatcher2(RowAdapter2 rowAdapter2, String label) {
        this.owner = rowAdapter2;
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
        owner.checkListener.onValue(value, s.toString());
    }
}
