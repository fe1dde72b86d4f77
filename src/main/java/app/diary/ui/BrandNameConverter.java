package app.diary.ui;

import android.database.Cursor;

import a.g.a.g;

class BrandNameConverter implements g {
    BrandNameConverter(RowAdapter2 rowAdapter2) {
    }

    @Override
    public CharSequence a(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}
