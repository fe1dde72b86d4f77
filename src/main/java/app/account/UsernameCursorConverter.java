package app.account;

import android.database.Cursor;

class UsernameCursorConverter implements a.g.a.g {
    UsernameCursorConverter(LoginFragment loginFragment) {
    }

    @Override
    public CharSequence a(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("username"));
    }
}
