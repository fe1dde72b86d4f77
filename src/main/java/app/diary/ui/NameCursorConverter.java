/*
 * Turns the current cursor row into the text of its name column, which the adapter uses as that
 * row's string form.
 */
package app.diary.ui;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

class NameCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {
    NameCursorConverter(RowAdapter owner) { }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}
