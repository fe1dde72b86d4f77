/*
 * Turns a pick from a cursor-backed list into a "Brand" value for the row adapter's listener,
 * taken from the chosen row's name.
 */
package app.diary.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

class BrandItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final RowAdapter owner;

    BrandItemClickListener(RowAdapter rowAdapter) {
        this.owner = rowAdapter;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(pos);
        // getColumnIndexOrThrow throws if the cursor has no name column.
        owner.rowListener.onValue("Brand", cursor.getString(cursor.getColumnIndexOrThrow("name")));
    }
}
