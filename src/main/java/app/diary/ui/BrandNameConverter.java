/*
 * Gives the text shown for a cursor row in a brand suggestion list: the value of its name column.
 */
package app.diary.ui;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

class BrandNameConverter implements SimpleCursorAdapter.CursorToStringConverter {
    BrandNameConverter(RowAdapter2 rowAdapter2) {
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}
