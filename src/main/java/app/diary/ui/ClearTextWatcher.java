/*
 * After each edit, forwards the full current text to the editor's checkListener through onValue
 * with a null key. The before-change and on-change hooks do nothing.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ClearTextWatcher implements TextWatcher {
    final RowAdapter2 editor;

    ClearTextWatcher(RowAdapter2 editor) {
        this.editor = editor;
    }


    @Override
    public void afterTextChanged(Editable editable) {
        editor.checkListener.onValue(null, editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
