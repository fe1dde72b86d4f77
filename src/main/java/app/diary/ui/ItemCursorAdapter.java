/*
 * Binds cursor rows of ingested items to list row views. A few rows are marked by special uuid
 * values and drawn as italic text, a header, a bold centered line or a reusable show-more row.
 * getView reads the shared cursor field after super.getView has positioned it, picks a layout from
 * the uuid, then fills in the name, brand, kind and ingredient details and sets the add icon from
 * the selection set. toggleSelection, getSelectedIds and setSelectedIds manage that set of uuids,
 * and swapCursor keeps the field in step with the adapter's own cursor.
 */
package app.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.model.IngestedItem;
import app.model.IngestedRef;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.util.HashSet;

public class ItemCursorAdapter extends SimpleCursorAdapter {
    /**
     * Used only by buildKindOfText to look up a base item's name from its uuid.
     */
    private IngestedStore dataHelper;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The uuids picked so far, which decide tick or plus per row; it holds whatever set
     * setSelectedIds last passed in.
     */
    private HashSet selectedIds;
    /**
     * Must match the adapter's current cursor, since getView reads columns from it directly;
     * swapCursor reassigns it.
     */
    private Cursor cursor;
    /**
     * One listener shared by the add icon of every item row.
     */
    private View.OnClickListener addClickListener;
    private boolean hideAddIcon;
    /**
     * Chooses between progress bar and label on the cached show-more row; reset to false whenever
     * that row is first inflated.
     */
    private boolean showingProgress = false;

    public ItemCursorAdapter(SQLiteDatabase database, Context context, View.OnClickListener addClickListener, int layout, Cursor c,
                             String[] from, int[] to, boolean hideAddIcon) {
        super(context, layout, c, from, to);
        this.cursor = c;
        this.context = context;
        this.addClickListener = addClickListener;
        IngestedRef ref = SessionManager.createSessionStore();
        dataHelper = new IngestedStore(database, ref);
        new IngestedLinkDao(database, ref);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hideAddIcon = hideAddIcon;

        selectedIds = new HashSet();
    }

    /**
     * Flips membership of uuid and returns the new state: true when just added, false when
     * removed. Row icons change only on the next getView.
     */
    public boolean toggleSelection(String uuid) {
        if (selectedIds.contains(uuid)) {
            selectedIds.remove(uuid);
            return false;
        }

        selectedIds.add(uuid);
        return true;
    }

    /**
     * Inflated once and returned on every call for the show-more row, so its progress state
     * survives redraws of the list.
     */
    private View moreRowView;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Called for its effect of moving the adapter's cursor to position; the view it returns is
        // dropped and a new one is built below.
        super.getView(position, convertView, parent);

        String uuid = null;
        String id = null;
        String name = null;
        String brand = null;
        String baseitemuuid = null;
        String baseitemname = null;
        String ingredientnames = null;
        int ingredientcount = 0;
        int isitem = 1;
        // Columns are read in order; if one is missing, the values already read stay and the rest
        // keep their defaults.
        try {
            uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
            id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            brand = cursor.getString(cursor.getColumnIndexOrThrow("brand"));
            // Without a baseitemname column the base item's uuid is read and resolved later
            // through the store; otherwise the name is used directly, with the text "null"
            // counting as absent.
            if (cursor.getColumnIndex("baseitemname") == -1)
                baseitemuuid = cursor.getString(cursor.getColumnIndexOrThrow("baseitem"));
            else {
                baseitemname = cursor.getString(cursor.getColumnIndexOrThrow("baseitemname"));
                if ("null".equalsIgnoreCase(baseitemname)) baseitemname = null;
            }
            ingredientnames = cursor.getString(cursor.getColumnIndexOrThrow("ingredientnames"));
            ingredientcount = cursor.getInt(cursor.getColumnIndexOrThrow("ingredientcount"));
            cursor.getInt(cursor.getColumnIndexOrThrow("usage"));
            isitem = cursor.getInt(cursor.getColumnIndexOrThrow("isitem"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        View vi = null;

        // Special uuid values choose the layout and any other uuid gets an item row; a new view is
        // inflated on each call and convertView is not reused.
        if (uuid.equalsIgnoreCase("-9")) {
            vi = inflater.inflate(R.layout.row_text, null);
            TextView text = (TextView) vi.findViewById(R.id.text);
            text.setText(name);
            text.setTypeface(null, Typeface.ITALIC);
        }
        else if (uuid.equalsIgnoreCase("-8")) {
            if (moreRowView == null) {
                moreRowView = inflater.inflate(R.layout.row_show_more, null);
                showingProgress = false;
            }
            vi = moreRowView;
            TextView text = (TextView) vi.findViewById(R.id.name);
            text.setText(name);
            ProgressBar pb = (ProgressBar)vi.findViewById(R.id.progressBar);
            // One view switches between spinner and label; INVISIBLE keeps the row's size, so its
            // height stays the same.
            if (showingProgress) {
                pb.setVisibility(View.VISIBLE);
                text.setVisibility(View.INVISIBLE);
            } else {
                pb.setVisibility(View.INVISIBLE);
                text.setVisibility(View.VISIBLE);
            }
        } else if (uuid.equalsIgnoreCase("-10")) {
            vi = inflater.inflate(R.layout.row_header, null);
            TextView tv = ((TextView) vi.findViewById(R.id.text));
            // Rereads the name so that a failed read shows the fallback text "Header".
            try {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                tv.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
                tv.setText("Header");
            }
        } else if (uuid.equalsIgnoreCase("-11")) {
            vi = inflater.inflate(R.layout.row_text, null);
            TextView text = (TextView) vi.findViewById(R.id.text);
            text.setText(name);
            text.setTypeface(null, Typeface.BOLD);
            text.setGravity(Gravity.CENTER);
            ImageView icon = (ImageView) vi.findViewById(R.id.icon);
            icon.setVisibility(View.GONE);
            ((ImageView) vi.findViewById(R.id.rit_righticon)).setVisibility(View.GONE);

        } else {
            vi = inflater.inflate(R.layout.row_item, null);
        }

        // The id and uuid are written into every layout before the special rows return early.
        TextView tv = (TextView) vi.findViewById(R.id.id);
        tv.setText(id);


        tv = (TextView) vi.findViewById(R.id.uuid);
        tv.setText(uuid);

        // Header, text and show-more rows stop here; only item rows go on to the steps below.
        if (uuid.equalsIgnoreCase("-10"))
            return vi;

        if (uuid.equalsIgnoreCase("-8") || uuid.equalsIgnoreCase("-9") || uuid.equalsIgnoreCase("-11")) {
            return vi;
        }

        TextView nameText = (TextView) vi.findViewById(R.id.name);
        nameText.setTextColor(Color.BLACK);
        TextView description = (TextView) vi.findViewById(R.id.description);
        description.setTextColor(Color.GRAY);
        ImageView icon = (ImageView) vi.findViewById(R.id.icon);

        // The brand is added only when present and not the text "null": name Oats with brand Farm
        // gives "Oats (Farm)".
        if (brand == null || brand.equalsIgnoreCase("null") || brand.length() <= 0) {
            nameText.setText(name);
        } else {
            nameText.setText(name + " (" + brand + ")");
        }

        icon.setImageResource(R.drawable.item);

        // isitem 1 with ingredients shows the item icon, the kind line, the names and the count;
        // isitem 1 without ingredients shows the ingredient icon and the kind line; any other
        // isitem shows the recipe icon, the names and the count.
        if (isitem == 1) {
            if (ingredientcount > 0) {
                icon.setImageResource(R.drawable.item);
                String typeOfText = buildKindOfText(baseitemuuid, baseitemname);
                // A base item Bread with names "flour, water" gives "Kind of: Bread", a line
                // break, then "flour, water".
                description.setText(typeOfText + (ingredientnames == null || ingredientnames.length() == 0 ? "" : ingredientnames));
                TextView ingredientCount = (TextView) vi.findViewById(R.id.ingredientCount);
                ingredientCount.setText(ingredientcount + "");
                ingredientCount.setTextColor(Color.GRAY);
            } else {
                icon.setImageResource(R.drawable.ingredient);
                description.setText(buildKindOfText(baseitemuuid, baseitemname));
            }
        } else {
            icon.setImageResource(R.drawable.recipe);
            description.setText((ingredientnames == null || ingredientnames.length() == 0 ? "" : ingredientnames));
            TextView ingredientCount = (TextView) vi.findViewById(R.id.ingredientCount);
            ingredientCount.setText(ingredientcount + "");
            ingredientCount.setTextColor(Color.GRAY);
        }

        // When shown, the icon reflects the selection at bind time, and every row gets the same
        // addClickListener.
        ImageView addIcon = (ImageView) vi.findViewById(R.id.addIcon);
        if (hideAddIcon) addIcon.setVisibility(View.GONE);
        else {
            if (selectedIds.contains(uuid)) {
                addIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.green_tick));
            } else {
                addIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.orange_plus));
            }

            addIcon.setOnClickListener(addClickListener);
        }

        return vi;
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The field is updated after the base swap so later getView calls read the new cursor; the
        // old cursor is handed back to the caller.
        Cursor tempCursor = super.swapCursor(c);
        cursor = c;
        return tempCursor;
    }

    /**
     * Returns the live set, not a copy, so changes the caller makes show up in rows bound later.
     */
    public HashSet getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(HashSet ids) {
        selectedIds = ids;
    }

    /**
     * Builds the "Kind of:" line. A base uuid takes precedence over a name and is looked up in the
     * store, and a uuid with no match gives no line. A non-empty result ends in a newline so the
     * text after it starts on its own line; otherwise the result is empty.
     */
    private String buildKindOfText(String baseitemuuid, String baseitemname) {
        String typeOfText = "";
        if (baseitemuuid != null) {
            IngestedItem sample = dataHelper.findByUuid(baseitemuuid);
            if (sample != null)
                typeOfText = "Kind of: " + sample.name;
        } else if (baseitemname != null) {
            typeOfText = "Kind of: " + baseitemname;
        }

        if (typeOfText.length() > 0)
            return typeOfText + "\n";

        return typeOfText;
    }
}
