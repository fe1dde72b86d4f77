/*
 * Sends the full text of a notes field to the second row adapter's check listener after each
 * change.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class NotesTextWatcher implements android.text.TextWatcher {
    final RowAdapter2 owner;

    NotesTextWatcher(RowAdapter2 rowAdapter2) {
        this.owner = rowAdapter2;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A null key stands where field watchers pass their label.
        owner.checkListener.onValue(null, editable.toString());
    }
}
