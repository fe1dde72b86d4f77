/*
 * Adapts a mixed list of row objects for a list view, choosing a layout by item type. Issue pairs
 * get a fix button and a row click, flags get a delete button, and tagged values and constant text
 * show plain text. Clicks go out through the shared listener field: fix and delete report the
 * position, and row clicks report the pair's first value.
 */
package app.diary.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.DescribedFlag;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.NamedPair;
import com.teldanex.mysymptomsbase.rows.TaggedValue;

import java.util.ArrayList;

public class RowListAdapter extends BaseAdapter {

    /**
     * Package visible so the click listener classes can reach it.
     */
    ItemAssociationCallback listener;

    private LayoutInflater inflater;
    private ArrayList items;

    public RowListAdapter(Context context, ItemAssociationCallback listener, ArrayList items,
                          int[] to) {
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when items move.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The holder is taken from a tagged view when there is one, yet every field is then
        // cleared and each known row type inflates a new view.
        RowViewHolder rvh = null;
        if (view == null || view.getTag() == null) {
            rvh = new RowViewHolder();
        } else {
            rvh = (RowViewHolder) view.getTag();
        }

        rvh.spinner = null;
        rvh.editText = null;
        rvh.subtitle = null;
        rvh.title = null;
        rvh.icon = null;
        rvh.seekBar = null;
        rvh.rightIcon = null;

        // Kept apart from the chain below, so a NamedPair that is none of the later types keeps
        // this row.
        if (items.get(i) instanceof NamedPair) {
            view = inflater.inflate(R.layout.row_issue, null);
            final NamedPair pair = (NamedPair) items.get(i);
            TextView text = (TextView) view.findViewById(R.id.uuid);
            text.setText(pair.first + "");

            rvh.title = (TextView) view.findViewById(R.id.issue_text);
            rvh.title.setText(pair.second);

            Button fix = (Button) view.findViewById(R.id.fix_button);

            String uuid = pair.first;
            // The fix button reports the position i, while tapping the row reports the pair's
            // first value through selectByName.
            fix.setOnClickListener(new RowButtonClickListener(this, i));
            view.setOnClickListener(new RowClickListener(this, uuid));
        }

        // Items of a type not matched anywhere here return the incoming view as it was passed.
        if (items.get(i) instanceof TaggedValue) {
            Log.i("SimpleRowListAdapter", "assoc row");
            view = inflater.inflate(R.layout.row_assoc, null);

            TaggedValue pair = (TaggedValue) items.get(i);
            TextView text = (TextView) view.findViewById(R.id.assoc_text);
            text.setText(pair.value);
        } else if (items.get(i) instanceof ConstantText) {
            Log.i("SimpleRowListAdapter", "header row");
            view = inflater.inflate(R.layout.row_header, null);

            rvh.title = (TextView) view.findViewById(R.id.text);
            ConstantText ct = (ConstantText) items.get(i);
            rvh.title.setText(ct.name);
        } else if (items.get(i) instanceof DescribedFlag) {
            DescribedFlag flag = (DescribedFlag) items.get(i);
            view = inflater.inflate(R.layout.row_center_text, null);

            TextView text = (TextView) view.findViewById(R.id.rit_id);
            text.setText(flag.name + "");

            rvh.title = (TextView) view.findViewById(R.id.rit_text);
            rvh.title.setText(flag.label);

            Button save = (Button) view.findViewById(R.id.delete_button);
            // INVISIBLE hides the button but keeps its space; the listener is attached in both
            // cases.
            if (flag.enabled)
                save.setVisibility(View.VISIBLE);
            else
                save.setVisibility(View.INVISIBLE);
            save.setOnClickListener(new DeleteClickListener(this, i));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are never clickable. IconTextRow defers to its enabled flag, and every
        // other type is enabled.
        if (items.get(position) instanceof ConstantText)
            return false;

        if (items.get(position) instanceof IconTextRow) {
            return ((IconTextRow) items.get(position)).enabled;
        }

        return true;
    }
}
