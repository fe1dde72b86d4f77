package com.teldanex.mysymptomsbase.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.diary.ui.EventCallbacks;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptomsbase.rows.EditTextWithDeleteRow;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Adapter for a DynamicListView of EditTextWithDeleteRow rows: each row shows its drag handle and
 * text, and its delete button passes the row's id to the owner's selectBrand. Rows keep their item
 * id while they are moved, so the list can follow a dragged row.
 */
public class DragListAdapter extends ArrayAdapter<Object> {
    private final int layoutId;
    private final EventCallbacks owner;
    /**
     * Identity, not equals, so equal rows keep separate ids and a moved row keeps its own.
     */
    private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<Object, Integer>();

    public DragListAdapter(Context context, int layoutId, ArrayList rows, EventCallbacks owner) {
        super(context, layoutId, rows);
        this.layoutId = layoutId;
        this.owner = owner;
        // Ids are the starting positions 0 to n-1. Rows added later have none and report -1.
        for (int i = 0; i < rows.size(); i++) {
            ids.put(rows.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Out of range gives -1, the list's invalid row id.
        if (position < 0 || position >= getCount()) {
            return -1;
        }
        Integer id = ids.get(getItem(position));
        return id == null ? -1 : id;
    }

    @Override
    public boolean hasStableIds() {
        // Lets the list find a dragged row again by id after the rows are reordered.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled views are reused; every field and the delete listener are set again, so no
        // earlier row's id remains.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        EditTextWithDeleteRow row = (EditTextWithDeleteRow) getItem(position);

        ImageView handle = (ImageView) view.findViewById(R.id.icon);
        handle.setImageResource(row.icon);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(row.text);

        Button delete = (Button) view.findViewById(R.id.delete_button);
        // Not focusable, so a tap on the rest of the row still reaches the list's click listener.
        delete.setFocusable(false);
        delete.setOnClickListener(new DeleteClickListener(owner, row.id));
        return view;
    }

    /**
     * Hands the row's id to the owner, which asks before deleting.
     */
    static class DeleteClickListener implements View.OnClickListener {
        final EventCallbacks owner;
        final String rowId;

        DeleteClickListener(EventCallbacks owner, String rowId) {
            this.owner = owner;
            this.rowId = rowId;
        }

        @Override
        public void onClick(View v) {
            // Only the id is handed on; deleting is left to the owner.
            owner.selectBrand(rowId);
        }
    }
}
