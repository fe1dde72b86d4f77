/*
 * Converts a picked suggestion row into the value of its username column, and that text becomes
 * the contents of the autocomplete field.
 */
package app.account;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

class UsernameCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {
    UsernameCursorConverter(LoginFragment loginFragment) {
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("username"));
    }
}
