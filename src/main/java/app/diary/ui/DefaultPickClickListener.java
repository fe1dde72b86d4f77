/*
 * On click, passes one fixed numeric string to the editor callback's selectValue, whichever view
 * was clicked.
 */
package app.diary.ui;

import android.view.View;

class DefaultPickClickListener implements View.OnClickListener {
    final RowAdapter2 editor;

    DefaultPickClickListener(RowAdapter2 editor) {
        this.editor = editor;
    }


    @Override
    public void onClick(View view) {
        editor.callback.selectValue("2131165743");
    }
}
