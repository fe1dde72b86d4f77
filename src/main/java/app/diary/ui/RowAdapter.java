/*
 * Builds one Android row view per element of a shared list of row objects, picking a layout and
 * wiring widgets by the element's runtime class. The caller passes one callback object that
 * doubles as the seek-bar, item-pick and spinner-selection listener for every row, so rows of the
 * same kind all report to the same handler. Each call to getView inflates a fresh view with no
 * recycling, fills it from the row object's fields, attaches click, text and check listeners built
 * around this adapter, and tags the view with a new EventEditorHolder. Brand suggestions come from
 * a cursor opened through a data-access object built on the app's shared database. The list is
 * held by reference, so getCount and getView always reflect the caller's current contents.
 */
package app.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.AnalysisPeriodRow;
import com.teldanex.mysymptomsbase.rows.CodedName;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.EditTextWithDeleteRow;
import com.teldanex.mysymptomsbase.rows.EmptySymptomStub;
import com.teldanex.mysymptomsbase.rows.EntryRecord;
import com.teldanex.mysymptomsbase.rows.EventItemRow;
import com.teldanex.mysymptomsbase.rows.FlaggedName;
import com.teldanex.mysymptomsbase.rows.FlaggedRecord;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.IndexedList;
import com.teldanex.mysymptomsbase.rows.IndexedText;
import com.teldanex.mysymptomsbase.rows.IntValue;
import com.teldanex.mysymptomsbase.rows.IntensityThresholdRow;
import com.teldanex.mysymptomsbase.rows.LabelPair;
import com.teldanex.mysymptomsbase.rows.LabelStyle;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.ListHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.NameHolder;
import com.teldanex.mysymptomsbase.rows.NamedCount;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.rows.NumberedText;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.RangeEntry;
import com.teldanex.mysymptomsbase.rows.ScoreRecord;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringPair;
import com.teldanex.mysymptomsbase.rows.SwitchRow;
import com.teldanex.mysymptomsbase.rows.SymptomDetail;
import com.teldanex.mysymptomsbase.rows.SymptomIconTextRow;
import com.teldanex.mysymptomsbase.rows.SymptomRow;
import com.teldanex.mysymptomsbase.rows.TaggedToggle;
import com.teldanex.mysymptomsbase.rows.TextValue;
import com.teldanex.mysymptomsbase.rows.TimestampedEntry;
import com.teldanex.mysymptomsbase.rows.TitledEntry;
import com.teldanex.mysymptomsbase.rows.TripleEntry;
import app.db.DatabaseUpgrader;
import app.db.dao.BrandDao;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Not an Android Adapter subclass: a host has to call getCount and getView itself and place the
 * returned views.
 */
public class RowAdapter {
    private Context context;
    /**
     * The callback as given; the listener objects built in getView receive this adapter and can
     * reach the owner through this field.
     */
    final EventCallbacks owner;
    /**
     * Null when the callback does not implement ItemChangeListener, so any use of this field has
     * to allow for null.
     */
    final ItemChangeListener ownerAsListener;
    final SeekBar.OnSeekBarChangeListener seekBarListener;
    final ItemPickListener rowListener;
    final AdapterView.OnItemSelectedListener itemSelectedListener;
    /**
     * Raw list of heterogeneous row objects; each element's class alone decides which branch of
     * getView renders it.
     */
    private ArrayList rows;
    /**
     * Used only by brand rows, to open the suggestion cursor.
     */
    BrandDao formatter;
    private LayoutInflater inflater;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the adapter, normally the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Public and overwritten by every brand row that getView builds, so it always points at the
     * most recently built autocomplete field, or null before one is built.
     */
    public AutoCompleteTextView autoCompleteView;

    /**
     * The callback must implement SeekBar.OnSeekBarChangeListener, ItemPickListener and
     * AdapterView.OnItemSelectedListener, because these casts are unconditional and throw
     * ClassCastException otherwise.
     */
    public RowAdapter(Context context, EventCallbacks callback, ArrayList displayList, int[] position) {
        this.context = context;
        this.owner = callback;
        ownerAsListener = callback instanceof ItemChangeListener? (ItemChangeListener)callback: null;
        seekBarListener = (SeekBar.OnSeekBarChangeListener)callback;
        rowListener = (ItemPickListener)callback;
        itemSelectedListener = (AdapterView.OnItemSelectedListener)callback;
        // Plain reference assignment, not a copy: adding or removing elements in the caller's list
        // changes what getCount and getView see.
        rows = displayList;
        // Opened once per adapter on the static database handle, which therefore must already be
        // set when the adapter is constructed.
        formatter = new BrandDao(DatabaseUpgrader.database);
        // LAYOUT_INFLATER_SERVICE returns a LayoutInflater bound to this context, so inflated rows
        // pick up its theme.
        Object svc = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater = (LayoutInflater)svc;
    }

    /**
     * Counts every element, including spacers and headers, because each element renders as exactly
     * one row view.
     */
    public int getCount() {
        return rows.size();
    }

    /**
     * Tests the element's class in a fixed order and the first match wins, so an object that is an
     * instance of two handled classes takes the earlier branch. Every element must match a branch,
     * and a SymptomDetail must have style TEXTICON; otherwise standardView stays null and the
     * final setTag throws NullPointerException. Layouts are inflated with a null parent, so the
     * XML root's layout parameters are not applied until a host adds the view.
     */
    public View getView(int row) {
        View standardView = null;
        // A new holder per call; it only records the widgets found here and is attached as the
        // view's tag at the end.
        EventEditorHolder holder = new EventEditorHolder();
        if (rows.get(row) instanceof SymptomDetail) {
            SymptomDetail detailRow = (SymptomDetail)rows.get(row);
            // Other label styles inflate nothing in this branch.
            if (detailRow.style == LabelStyle.TEXTICON)
            { standardView = inflater.inflate(R.layout.row_text_icon, null);
                holder.valueLabel = (TextView)standardView.findViewById(R.id.rowlabel);
                holder.valueLabel.setText(detailRow.subtitle);
                holder.valueLabel.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
                holder.secondIcon = (ImageView)standardView.findViewById(R.id.righticon);
                // The row's position field is used as a drawable resource id, with -1 meaning "no
                // icon" so the layout's default image stays.
                if(detailRow.position != -1 )
                { holder.secondIcon.setImageResource(detailRow.position);
                }
            }
        }
        else if (rows.get(row) instanceof IconTextRow) {
            IconTextRow icontextRow = (IconTextRow)rows.get(row);
            standardView = inflater.inflate(R.layout.row_icon_text, null);
            TextView index = (TextView)standardView.findViewById(R.id.rit_id);
            // Concatenating with an empty string turns the id into text whatever its type; a
            // hidden or small id field lets click handling read back which row was tapped.
            index.setText(icontextRow.id + "");
            holder.label = (TextView)standardView.findViewById(R.id.rit_text);
            // Rows whose text begins with either prefix get a grey background to set them apart,
            // e.g. "INGREDIENTS: salt" matches while "Salt" does not; the test is case-sensitive.
            if(icontextRow.text.startsWith("INGREDIENT") || icontextRow.text.startsWith("CONTENT")){
                standardView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey_background));
            }
            holder.label.setText(icontextRow.text);
            holder.label.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            holder.iconView = (ImageView)standardView.findViewById(R.id.rit_icon);
            boolean enabled = icontextRow.enabled;
            // -1 is the "no icon" sentinel for both the left and the right icon, leaving the
            // layout's defaults in place.
            if(icontextRow.iconRes != -1) {
                holder.iconView.setImageResource(icontextRow.iconRes);
            }
            holder.secondIcon = (ImageView)standardView.findViewById(R.id.rit_righticon);
            if(icontextRow.rightIconRes != -1) {
                holder.secondIcon.setImageResource(icontextRow.rightIconRes);
            }
            // The whole row is clickable, unlike the date and text rows further down, which attach
            // listeners only to individual widgets.
            standardView.setOnClickListener(new ZeroClickListener(this));
        }
        else if (rows.get(row) instanceof SymptomIconTextRow) {
            SymptomIconTextRow iconrow = (SymptomIconTextRow)rows.get(row);
            // Same id, grey-prefix and icon handling as the icon-text branch above, but with its
            // own layout and a different click listener.
            standardView = inflater.inflate(R.layout.row_symptom_icon_text, null);
            TextView index = (TextView)standardView.findViewById(R.id.rit_id);
            index.setText(iconrow.id + "");
            holder.label = (TextView)standardView.findViewById(R.id.rit_text);
            if(iconrow.text.startsWith("INGREDIENT") || iconrow.text.startsWith("CONTENT")){
                standardView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey_background));
            }
            holder.label.setText(iconrow.text);
            holder.label.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            holder.iconView = (ImageView)standardView.findViewById(R.id.rit_icon);
            boolean enabled = iconrow.enabled;
            int extraValue = iconrow.extraValue;
            if(iconrow.icon != -1) {
                holder.iconView.setImageResource(iconrow.icon);
            }
            holder.secondIcon = (ImageView)standardView.findViewById(R.id.rit_righticon);
            if(iconrow.rightIcon != -1) {
                holder.secondIcon.setImageResource(iconrow.rightIcon);
            }
            standardView.setOnClickListener(new NoneClickListener(this));
        }
        else if (rows.get(row) instanceof MaterialTimeDateRow) {
            MaterialTimeDateRow datetextRow = (MaterialTimeDateRow)rows.get(row);
            standardView = inflater.inflate(R.layout.row_material_timedate, null);
            holder.iconView = (ImageView)standardView.findViewById(R.id.icon);
            if(datetextRow.icon != -1) {
                holder.iconView.setImageResource(datetextRow.icon);
            }
            ImageView anchor = (ImageView)standardView.findViewById(R.id.anchor);
            // The anchor uses INVISIBLE rather than GONE, so it keeps its space and the text
            // column lines up whether or not the anchor shows.
            if(datetextRow.anchored)
            { anchor.setVisibility(View.VISIBLE);
            }
            else
            { anchor.setVisibility(View.INVISIBLE);
            }
            TextView text= (TextView)standardView.findViewById(R.id.eventText);
            TextView time= (TextView)standardView.findViewById(R.id.time);
            TextView date= (TextView)standardView.findViewById(R.id.date);
            text.setText(datetextRow.label);
            text.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            time.setText(datetextRow.time);
            time.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            date.setText(datetextRow.date);
            date.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            // End actions are the default, so every label other than "Start" or "Duration" opens
            // the end-time and end-date pickers.
            DialogAction timeAction = DialogAction.TIME_END;
            DialogAction dateAction = DialogAction.DATE_END;
            // The match ignores case, so "start" and "START" also select the start pickers.
            if (datetextRow.label.equalsIgnoreCase("Start"))
            { timeAction = DialogAction.TIME_START;
                dateAction = DialogAction.DATE_START;
            }
            else if (datetextRow.label.equalsIgnoreCase("Duration"))
            { timeAction = DialogAction.DURATION;
                // A duration has no date; INVISIBLE keeps the column width, and both the time and
                // the date views are given the DURATION action.
                date.setVisibility(View.INVISIBLE);
                dateAction = DialogAction.DURATION;
            }
            // Time and date get separate listeners, so a tap on either opens the picker for that
            // part alone.
            time.setOnClickListener(new EntryClickListener(this, timeAction));
            date.setOnClickListener(new EntryActionClickListener(this, dateAction));
        }
        else if (rows.get(row) instanceof FlaggedRecord) {
            FlaggedRecord datetextRow = (FlaggedRecord)rows.get(row);
            standardView = inflater.inflate(R.layout.row_timedate, null);
            holder.iconView = (ImageView)standardView.findViewById(R.id.icon);
            // This row's number field holds the drawable resource id, with -1 for none.
            if(datetextRow.number != -1) {
                holder.iconView.setImageResource(datetextRow.number);
            }
            ImageView anchor = (ImageView)standardView.findViewById(R.id.anchor);
            if(datetextRow.enabled)
            { anchor.setVisibility(View.VISIBLE);
            }
            else
            { anchor.setVisibility(View.INVISIBLE);
            }
            TextView text= (TextView)standardView.findViewById(R.id.eventText);
            TextView datetime= (TextView)standardView.findViewById(R.id.dateTime);
            text.setText(datetextRow.label);
            text.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            // The name field holds the already formatted date-time text shown on the right.
            datetime.setText(datetextRow.name);
            datetime.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
        }
        else if (rows.get(row) instanceof TripleEntry) {
            TripleEntry tripleRow = (TripleEntry)rows.get(row);
            standardView = inflater.inflate(R.layout.row_label_value, null);
            TextView index = (TextView)standardView.findViewById(R.id.id);
            // The hidden id view shows the row's name field, not a numeric id.
            index.setText(tripleRow.name + "");
            holder.label = (TextView)standardView.findViewById(R.id.label);
            holder.label.setText(tripleRow.label);
            holder.label.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
            TextView value = (TextView)standardView.findViewById(R.id.value);
            value.setText(tripleRow.note);
            value.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            ImageView icon = (ImageView)standardView.findViewById(R.id.righticon);
            // The right icon is always removed here, taking no space, whatever the row's icon
            // field holds.
            icon.setVisibility(View.GONE);
            int icn = tripleRow.icon;
            // The whole row is the click target.
            standardView.setOnClickListener(new NoneOptionClickListener(this));
        }
        else if (rows.get(row) instanceof EntryRecord) {
            EntryRecord barcodeRow = (EntryRecord)rows.get(row);
            standardView = inflater.inflate(R.layout.row_barcode, null);
            TextView index = (TextView)standardView.findViewById(R.id.rit_id);
            index.setText(barcodeRow.id + "");
            holder.label = (TextView)standardView.findViewById(R.id.rit_text);
            String title = barcodeRow.text;
            // A null title leaves the layout's default text in place and only switches the label
            // to italic; a non-null title is shown upright.
            if(title == null)
            { holder.label.setTypeface(MySymptomsActivity.robotoRegular, Typeface.ITALIC);
            }
            else
            { holder.label.setText(title);
                holder.label.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            }
            holder.iconView = (ImageView)standardView.findViewById(R.id.rit_icon);
            boolean enabled = barcodeRow.enabled;
            if(barcodeRow.iconRes != -1) {
                holder.iconView.setImageResource(barcodeRow.iconRes);
            }
            int actIcon = barcodeRow.actionIcon;
        }
        else if (rows.get(row) instanceof ConstantText) {
            standardView = inflater.inflate(R.layout.row_header, null);
            holder.label = (TextView)standardView.findViewById(R.id.text);
            ConstantText textRow = (ConstantText)rows.get(row);
            holder.label.setText(textRow.name);
            holder.label.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
        }
        else if (rows.get(row) instanceof FlaggedName) {
            // A header with an on/off switch whose initial state comes from the row's enabled
            // flag.
            standardView = inflater.inflate(R.layout.row_header_with_button, null);
            holder.label = (TextView)standardView.findViewById(R.id.text);
            FlaggedName textRow = (FlaggedName)rows.get(row);
            holder.label.setText(textRow.name);
            holder.label.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
            Switch button = (Switch)standardView.findViewById(R.id.az_sort_button);
            button.setChecked(textRow.enabled);
            // Posted to the row view, so it runs only after this method returns and the view has
            // been attached, when the switch and row have real sizes.
            standardView.post(new SwitchTouchAreaExpander(this, button, standardView));
            // A click listener rather than a checked-change listener, so the setChecked call above
            // does not fire it during binding.
            button.setOnClickListener(new AzPressedClickListener(this));
        }
        else if(rows.get(row) instanceof TitledEntry)
        { standardView = inflater.inflate(R.layout.row_text_with_delete, null);
            TitledEntry textRow = (TitledEntry)rows.get(row);
            // The layout may declare either a uuid or an id view; findViewById returns null for
            // the missing one, so the code falls back to the other.
            TextView index = (TextView)standardView.findViewById(R.id.uuid);
            if(index == null)
            { index = (TextView)standardView.findViewById(R.id.id);
            }
            // The note field serves as the row's key: it fills the hidden id view and is also the
            // value handed to the delete listener.
            index.setText(textRow.note + "");
            holder.label = (TextView)standardView.findViewById(R.id.text);
            holder.label.setText(textRow.title);
            holder.iconView = (ImageView)standardView.findViewById(R.id.icon);
            // The number field is used as an icon resource id, with -1 for none.
            if(textRow.number != -1)
            { holder.iconView.setImageResource(textRow.number);
            }
            Button button = (Button)standardView.findViewById(R.id.delete_button);
            // Posted so it runs after layout, when the button and row have measured bounds.
            standardView.post(new TouchTargetExpander(this, button, standardView));
            String reference = textRow.note;
            button.setOnClickListener(new NamedClickListener(this, reference));
        }
        else if(rows.get(row) instanceof TimestampedEntry)
        { standardView = inflater.inflate(R.layout.row_text_with_delete, null);
            TimestampedEntry textRow = (TimestampedEntry)rows.get(row);
            TextView index = (TextView)standardView.findViewById(R.id.uuid);
            if(index == null)
            { index = (TextView)standardView.findViewById(R.id.id);
            }
            index.setText(textRow.note + "");
            holder.label = (TextView)standardView.findViewById(R.id.text);
            // The timestamp is appended after a single space, e.g. title "Walk" and timestamp
            // "08:30" show "Walk 08:30".
            holder.label.setText(textRow.title + " " + textRow.timestamp);
            holder.iconView = (ImageView)standardView.findViewById(R.id.icon);
            if(textRow.rank != -1)
            { holder.iconView.setImageResource(textRow.rank);
            }
            Button button = (Button)standardView.findViewById(R.id.delete_button);
            standardView.post(new TouchAreaExpander2(this, button, standardView));
            String reference = textRow.note;
            // As in the previous branch, the note is the key passed to the delete handler.
            button.setOnClickListener(new NameClickListener(this, reference));
        }
        else if(rows.get(row) instanceof EventItemRow)
        { standardView = inflater.inflate(R.layout.row_event_item, null);
            EventItemRow textRow = (EventItemRow)rows.get(row);
            TextView index = (TextView)standardView.findViewById(R.id.uuid);
            if(index == null)
            { index = (TextView)standardView.findViewById(R.id.id);
            }
            // The uuid identifies the item in both the hidden id view and the two button
            // listeners.
            index.setText(textRow.uuid + "");
            Button qtyButton = (Button)standardView.findViewById(R.id.qty_button);
            // Without a unit the quantity is not shown; the button reads "Quantity" as a prompt
            // instead.
            if(textRow.unit != null)
            { DecimalFormat oneDForm = new DecimalFormat("#.##");
                // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 2.5 with
                // unit "g" shows "2.5 g", 1.0 shows "1 g", and 0.333 shows "0.33 g".
                qtyButton.setText("" + oneDForm.format(textRow.quantity) + " " + textRow.unit);
            }
            else
            { qtyButton.setText("Quantity");
            }
            holder.label = (TextView)standardView.findViewById(R.id.text);
            holder.label.setText(textRow.text);
            holder.iconView = (ImageView)standardView.findViewById(R.id.icon);
            if(textRow.icon != -1)
            { holder.iconView.setImageResource(textRow.icon);
            }
            Button delButton = (Button)standardView.findViewById(R.id.delete_button);
            // Posted so the delete button's touch area is adjusted only after the row is laid out.
            standardView.post(new TouchAreaExpander(this, delButton, standardView));
            String name = textRow.uuid;
            delButton.setOnClickListener(new LabelClickListener(this, name));
            // Both buttons carry the same uuid: one deletes the item and the other opens its
            // quantity.
            qtyButton.setOnClickListener(new InfoClickListener(this, name));
        }
        else if(rows.get(row) instanceof EditTextWithDeleteRow)
        { standardView = inflater.inflate(R.layout.row_edittext_with_delete, null);
            EditTextWithDeleteRow textRow = (EditTextWithDeleteRow)rows.get(row);
            TextView index = (TextView)standardView.findViewById(R.id.row_id);
            index.setText(textRow.id + "");
            EditText edittext = (EditText)standardView.findViewById(R.id.edittext);
            // The watcher is tied to the row's item, while the delete button is tied to its id.
            Object id = textRow.item;
            edittext.setText(textRow.text);
            // Added after setText, so the initial fill does not reach the watcher; only later
            // edits do.
            edittext.addTextChangedListener(new ValueTextWatcher(this, id));
            Button button = (Button)standardView.findViewById(R.id.delete_button);
            String title = textRow.id;
            // The delete button is keyed by the row's id string, shown in the hidden row_id view.
            button.setOnClickListener(new TitleClickListener(this, title));
        }
        else if(rows.get(row) instanceof StringValue)
        { standardView = inflater.inflate(R.layout.row_notes, null);
            holder.notesEdit = (EditText)standardView.findViewById(R.id.rn_edittext);
            StringValue textRow = (StringValue)rows.get(row);
            // Black text is forced, independent of the theme the inflater applied.
            holder.notesEdit.setTextColor(Color.BLACK);
            holder.notesEdit.setText(textRow.text);
            holder.notesEdit.setFocusable(true);
            // Focusable in touch mode lets a tap put the cursor in the field straight away.
            holder.notesEdit.setFocusableInTouchMode(true);
            // Added after setText, so populating the field does not trigger the watcher.
            holder.notesEdit.addTextChangedListener(new FilterTextWatcher(this));
        }
        else if(rows.get(row) instanceof NameHolder)
        { standardView = inflater.inflate(R.layout.row_editnotes, null);
            holder.notesEdit = (EditText)standardView.findViewById(R.id.rn_edittext);
            NameHolder textRow = (NameHolder)rows.get(row);
            holder.notesEdit.setTextColor(Color.BLACK);
            holder.notesEdit.setText(textRow.name);
            // Unlike the notes row above, focus in touch mode is not enabled here; taps go to the
            // touch listener.
            holder.notesEdit.setFocusable(true);
            holder.notesEdit.setOnTouchListener(new NotesTouchListener(this));
            // Added after setText, so only user edits reach the watcher.
            holder.notesEdit.addTextChangedListener(new DefaultTextWatcher(this));
        }
        else if(rows.get(row) instanceof IndexedList)
        { standardView = inflater.inflate(R.layout.row_spinner, null);
            holder.label = (TextView)standardView.findViewById(R.id.label);
            holder.label.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
            // The heading is fixed text, not taken from the row.
            holder.label.setText("CATEGORY");
            holder.typeSpinner = (Spinner)standardView.findViewById(R.id.rs_spinner);
            IndexedList eventTypes = ((IndexedList)rows.get(row));
            SpinnerAdapter adapter = new SpinnerAdapter(context
                    , R.layout.row_icon_text_spinner, eventTypes.items);
            holder.typeSpinner.setAdapter(adapter);
            // The list's size field is passed as the selected position, so it must be a valid
            // index into items.
            holder.typeSpinner.setSelection(eventTypes.size);
            // The selection is set before the listener is attached; every spinner row reports to
            // the same callback, which has to tell spinners apart from the AdapterView it
            // receives.
            holder.typeSpinner.setOnItemSelectedListener(itemSelectedListener);
        }
        else if(rows.get(row) instanceof OrderedList)
        { standardView = inflater.inflate(R.layout.row_event_spinner, null);
            holder.typeSpinner = (Spinner)standardView.findViewById(R.id.rs_spinner);
            OrderedList eventTypes = ((OrderedList)rows.get(row));
            SpinnerAdapter adapter = new SpinnerAdapter(context
                    , R.layout.row_event_type_spinner, eventTypes.items);
            holder.typeSpinner.setAdapter(adapter);
            holder.typeSpinner.setSelection(eventTypes.size);
            holder.typeSpinner.setOnItemSelectedListener(itemSelectedListener);
        }
        else if(rows.get(row) instanceof SymptomRow)
        { standardView = inflater.inflate(R.layout.row_symptom, null);
            holder.label = (TextView)standardView.findViewById(R.id.rs_text);
            SymptomRow symptomRow = (SymptomRow)rows.get(row);
            holder.label.setText(symptomRow.name);
            holder.intensityBar = (SeekBar)standardView.findViewById(R.id.rs_seekbar);
            // The value is applied to the bar now and again through a runnable posted on the
            // handler, which runs only after this method returns.
            holder.intensityBar.setProgress(symptomRow.intensity);
            final SeekBar bar = holder.intensityBar;
            final int progress = symptomRow.intensity;
            handler.post(new ProgressRunnable(this, bar, progress));
            TextView value = (TextView)standardView.findViewById(R.id.rs_textvalue);
            // The numeric label shows the stored intensity, e.g. 6 becomes "6"; it is not updated
            // here when the bar moves.
            value.setText(symptomRow.intensity + "");
            TextView indexView = (TextView)standardView.findViewById(R.id.rs_row_id);
            indexView.setText(symptomRow.id + "");
            TextView leftText = (TextView)standardView.findViewById(R.id.rs_textleft);
            TextView rightText = (TextView)standardView.findViewById(R.id.rs_textright);
            leftText.setText(symptomRow.leftLabel);
            rightText.setText(symptomRow.rightLabel);
            // Attached last, so the progress set while binding does not reach the shared listener
            // through setProgress.
            holder.intensityBar.setOnSeekBarChangeListener(seekBarListener);
        }
        else if(rows.get(row) instanceof TextValue)
        { standardView = inflater.inflate(R.layout.row_brand_autocomplete, null);
            holder.label = (TextView)standardView.findViewById(R.id.lefttext);
            holder.label.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
            TextValue valueRow = (TextValue)rows.get(row);
            holder.label.setText("BRAND");
            // Reassigns the public field, so other code always reaches the brand field of the
            // newest brand row.
            autoCompleteView = (AutoCompleteTextView)standardView.findViewById(R.id.autocomplete);
            // With a threshold of 1, suggestions appear after the first typed character.
            autoCompleteView.setThreshold(1);
            autoCompleteView.setText(valueRow.text);
            autoCompleteView.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            // The initial cursor comes from an empty query string; further filtering goes through
            // the filter provider set below.
            Cursor data = formatter.queryBrands("");
            // Shows each cursor row's "name" column in a one-line item, and
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter requery when the cursor's content
            // changes.
            androidx.cursoradapter.widget.SimpleCursorAdapter adapt = new androidx.cursoradapter.widget.SimpleCursorAdapter(context
                    , android.R.layout.simple_list_item_1
                    , data
                    , new String[]{"name"}
                    , new int[]{android.R.id.text1}
                    , CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            autoCompleteView.setAdapter(adapt);
            adapt.setFilterQueryProvider(new SymptomFilterProvider(this));
            // The converter decides which text goes into the field when a suggestion is chosen,
            // instead of the cursor's default string.
            adapt.setCursorToStringConverter(new NameCursorConverter(this));
            autoCompleteView.setOnItemClickListener(new BrandItemClickListener(this));
        }
        else if(rows.get(row) instanceof NamedToggle)
        { standardView = inflater.inflate(R.layout.row_leftright_text, null);
            holder.label = (TextView)standardView.findViewById(R.id.lefttext);
            NamedToggle lefttextrow = (NamedToggle)rows.get(row);
            holder.label.setText(lefttextrow.name);
            holder.label.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            TextView rightText = (TextView)standardView.findViewById(R.id.righttext);
            rightText.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            EditText value = (EditText)standardView.findViewById(R.id.edittext);
            value.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            ImageView rightIcon = (ImageView)standardView.findViewById(R.id.righticon);
            String textValue = lefttextrow.label;
            // A null label and the literal text "null" in any case are both treated as empty: the
            // value views are hidden and the right icon shown.
            if(textValue == null || textValue.equalsIgnoreCase("null"))
            { value.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                rightIcon.setVisibility(View.VISIBLE);
            }
            else
            { value.setText(lefttextrow.label);
                rightText.setText(lefttextrow.label);
                value.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
                rightIcon.setVisibility(View.GONE);
            }
            int rowColor = lefttextrow.index;
            // An index of 0 leaves the layout's own background; any other value is applied
            // directly as an ARGB colour.
            if(rowColor != 0)
            { standardView.findViewById(R.id.row_layout).setBackgroundColor(rowColor);
            }
            // This check runs after the label check and overrides its visibility settings: an
            // enabled row shows the editable field even when the label was empty, and a disabled
            // row shows the read-only text.
            if(lefttextrow.enabled)
            { value.setVisibility(View.VISIBLE);
                rightText.setVisibility(View.INVISIBLE);
                String title = lefttextrow.name;
                // Attached only to enabled rows and keyed by the row's name, so edits can be
                // matched to the field they belong to.
                value.addTextChangedListener(new FieldTextWatcher(this, title));
                value.setOnEditorActionListener(new ValueEditorActionListener(this));
            }
            else
            { value.setVisibility(View.INVISIBLE);
                rightText.setVisibility(View.VISIBLE);
            }
        }
        else if(rows.get(row) instanceof RangeEntry)
        { standardView = inflater.inflate(R.layout.row_button, null);
            RangeEntry fullbutton = (RangeEntry)rows.get(row);
            Button button = (Button)standardView.findViewById(R.id.rb_button);
            // Both colours come straight from the row and must be ARGB colour values, not resource
            // ids.
            button.setBackgroundColor(fullbutton.backgroundColor);
            button.setText(fullbutton.name);
            button.setTextColor(fullbutton.textColor);
            button.setOnClickListener(new EventClickListener(this));
        }
        else if(rows.get(row) instanceof LimitHolder)
        { standardView = inflater.inflate(R.layout.row_space, null);
            LimitHolder space = (LimitHolder)rows.get(row);
            View view = standardView.findViewById(R.id.view);
            // The cast requires the spacer view's parent in row_space to be a RelativeLayout, or
            // it throws ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
            // Converts the row's limit from dp to pixels and rounds to the nearest pixel: limit 7
            // at density 1.5 gives 10.5, then (int)(10.5 + 0.5) = 11 pixels.
            float px = space.limit * context.getResources().getDisplayMetrics().density;
            layoutParams.height = (int)(px + 0.5f);
            view.setLayoutParams(layoutParams);
            // A spacer only takes up height and is disabled, so it does not act as an input row.
            standardView.setEnabled(false);
        }
        else if(rows.get(row) instanceof ScoreSnapshot)
        { standardView = inflater.inflate(R.layout.row_fullbutton, null);
            Button fullbutton = (Button)standardView.findViewById(R.id.fullbutton);
            ScoreSnapshot symptomscore = (ScoreSnapshot)rows.get(row);
            // The order value is passed to the click listener so the handler knows which score
            // button was pressed.
            int id = symptomscore.order;
            fullbutton.setText(symptomscore.name);
            // The max field is used as the text colour and the min field as the background colour,
            // both as ARGB values.
            fullbutton.setTextColor(symptomscore.max);
            fullbutton.setBackgroundColor(symptomscore.min);
            fullbutton.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            fullbutton.setOnClickListener(new ButtonClickListener(this, id));
        }
        else if(rows.get(row) instanceof ScoreRecord)
        { standardView = inflater.inflate(R.layout.row_shallowbutton, null);
            // Same wiring as the full-width score button, using a shallow button layout.
            Button button1 = (Button)standardView.findViewById(R.id.shallowbutton);
            ScoreRecord scoreResult = (ScoreRecord)rows.get(row);
            int check = scoreResult.order;
            button1.setText(scoreResult.name);
            button1.setTextColor(scoreResult.max);
            button1.setBackgroundColor(scoreResult.min);
            button1.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            button1.setOnClickListener(new IdClickListener(this, check));
        }
        else if(rows.get(row) instanceof EmptySymptomStub)
        { standardView = inflater.inflate(R.layout.row_accurate, null);
            TextView text = (TextView)standardView.findViewById(R.id.textview);
            text.setTypeface(MySymptomsActivity.robotoRegular, Typeface.ITALIC);
            // One variable is reused for three buttons; each gets its own listener type before
            // being replaced.
            Button button = (Button)standardView.findViewById(R.id.yes_button);
            button.setOnClickListener(new YesClickListener(this));
            button = (Button)standardView.findViewById(R.id.no_button);
            button.setOnClickListener(new NoButtonClickListener(this));
            button = (Button)standardView.findViewById(R.id.report_button);
            button.setOnClickListener(new ValueClickListener(this));
        }
        else if(rows.get(row) instanceof IndexedText)
        { standardView = inflater.inflate(R.layout.row_item_title, null);
            TextView mathLabel = (TextView)standardView.findViewById(R.id.label);
            // The heading is fixed text; only the edit field is filled from the row.
            mathLabel.setText("NAME");
            mathLabel.setTypeface(MySymptomsActivity.robotoCondensed, Typeface.BOLD);
            EditText text = (EditText)standardView.findViewById(R.id.rit_text);
            text.setText(((IndexedText) rows.get(row)).text);
            text.setTypeface(MySymptomsActivity.robotoRegular, Typeface.NORMAL);
            // Attached after setText, so the initial text does not reach the watcher.
            text.addTextChangedListener(new ContentTextWatcher(this));
            text.setOnEditorActionListener(new ValueEditorActionListener(this));
        }
        else if(rows.get(row) instanceof StringPair)
        { standardView = inflater.inflate(R.layout.row_item_hierarchy, null);
            TextView item = (TextView)standardView.findViewById(R.id.topText);
            TextView parent = (TextView)standardView.findViewById(R.id.bottomText);
            StringPair names = (StringPair)rows.get(row);
            // The first string is shown above the second.
            item.setText(names.first);
            parent.setText(names.second);
        }
        else if (rows.get(row) instanceof AnalysisPeriodRow)
        { standardView = inflater.inflate(R.layout.row_analysisperiod, null);
            AnalysisPeriodRow apRow = (AnalysisPeriodRow)rows.get(row);
            TextView leftText = (TextView)standardView.findViewById(R.id.ap_lefttext);
            leftText.setText(apRow.title);
            TextView rightText = (TextView)standardView.findViewById(R.id.ap_righttext);
            rightText.setText(apRow.progress + apRow.separator + apRow.unit);
            holder.intensityBar = (SeekBar) standardView.findViewById(R.id.ap_seekbar);
            // Progress is set before max, so it is checked against the bar's default maximum at
            // that moment.
            holder.intensityBar.setProgress(apRow.progress);
            holder.intensityBar.setMax(apRow.max);
            // The bar's listener is the one shared callback, so the row object's hash code is put
            // on the bar as a tag; this tag is what sets this bar apart from other seek bars.
            int tag = apRow.hashCode();
            holder.intensityBar.setTag(tag);
            TextView lowerlimit = (TextView)standardView.findViewById(R.id.ap_lowerlimit);
            // The two limit labels are plain text from the row; the bar itself runs from 0 to the
            // row's max.
            lowerlimit.setText(apRow.lowerLabel);
            TextView upperlimit = (TextView)standardView.findViewById(R.id.ap_upperlimit);
            upperlimit.setText(apRow.upperLabel);
            holder.intensityBar.setOnSeekBarChangeListener(seekBarListener);
        }
        else if (rows.get(row) instanceof IntensityThresholdRow)
        { standardView = inflater.inflate(R.layout.row_intensitythreshold, null);
            IntensityThresholdRow apRow = (IntensityThresholdRow)rows.get(row);
            TextView leftText = (TextView)standardView.findViewById(R.id.ap_lefttext);
            leftText.setText(apRow.title);
            TextView rightText = (TextView)standardView.findViewById(R.id.ap_righttext);
            rightText.setText(apRow.progress + apRow.separator + apRow.unit);
            holder.intensityBar = (SeekBar) standardView.findViewById(R.id.ap_seekbar);
            holder.intensityBar.setProgress(apRow.progress);
            holder.intensityBar.setMax(apRow.max);
            int tag = apRow.hashCode();
            holder.intensityBar.setTag(tag);
            TextView lowerlimit = (TextView)standardView.findViewById(R.id.ap_lowerlimit);
            lowerlimit.setText(apRow.lowerLabel);
            TextView upperlimit = (TextView)standardView.findViewById(R.id.ap_upperlimit);
            upperlimit.setText(apRow.upperLabel);
            holder.intensityBar.setOnSeekBarChangeListener(seekBarListener);
            RadioGroup radioGroup = (RadioGroup) standardView.findViewById(R.id.toggleGroup);
            // The listener is attached before the checked states are set in the loop below.
            radioGroup.setOnCheckedChangeListener(new RadioCheckListener2(this));
            // Exactly one toggle is meant to be on: the greater-than button when the flag is true,
            // otherwise the less-than button.
            int whichIsChecked = apRow.greaterThan? R.id.greaterthan_button: R.id.lessthan_button;
            // Every child of the group is cast to ToggleButton, so the layout must hold only
            // ToggleButtons there; each is checked only when its id matches the chosen one.
            for(int j=0; j<radioGroup.getChildCount(); j++) {
                ToggleButton view = (ToggleButton) radioGroup.getChildAt(j);
                view.setChecked(view.getId() == whichIsChecked);
            }
        }
        else if (rows.get(row) instanceof NumberedText)
        { standardView = inflater.inflate(R.layout.row_iconbutton, null);
            Button iconButton = (Button) standardView.findViewById(R.id.button);
            NumberedText iconButtonText = (NumberedText)rows.get(row);
            // The number is used both as the button's background drawable and as the key given to
            // the click listener.
            iconButton.setBackgroundResource(iconButtonText.number);
            iconButton.setText(iconButtonText.text);
            int key = iconButtonText.number;
            iconButton.setOnClickListener(new IndexClickListener(this, key));
        }
        else if (rows.get(row) instanceof CodedName)
        { standardView = inflater.inflate(R.layout.row_rightbutton, null);
            Button iconButton = (Button) standardView.findViewById(R.id.button);
            CodedName iconButtonText = (CodedName)rows.get(row);
            iconButton.setText(iconButtonText.name);
            // The code, not the shown name, identifies the button to its listener.
            int key = iconButtonText.code;
            iconButton.setOnClickListener(new ActionIndexClickListener(this, key));
        }
        else if (rows.get(row) instanceof ListHolder)
        { standardView = inflater.inflate(R.layout.row_images, null);
            int i = 0;
            // Three fixed slots, so the row shows at most three images; a fourth bitmap would
            // index past the array.
            int[] icons = {R.id.imageview1, R.id.imageview2, R.id.imageview3};
            ArrayList<Bitmap> images = ((ListHolder) rows.get(row)).items;
            // Images fill slots from the left, and each slot's listener receives its index.
            for(Bitmap b: images)
            { ImageButton icon = (ImageButton) standardView.findViewById(icons[i]);
                icon.setImageBitmap(b);
                icon.setOnClickListener(new ActionClickListener(this, i));
                i++;
            }
            // first free slot becomes the add-photo button
            if(i < 3)
            { ImageButton icon = (ImageButton) standardView.findViewById(icons[i]);
                // The add-photo slot is shrunk to 70 by 70 raw pixels with weight 0, so it does
                // not stretch like the image slots.
                icon.setBackgroundResource(R.drawable.camera_add);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                params.width = 70;
                params.height = 70;
                params.weight = 0;
                icon.setLayoutParams(params);
                icon.setOnClickListener(new ModeClickListener(this, i));
                i++;
            }
            // Clears the remaining slots after the add-photo slot: with no images, slot 0 becomes
            // the add button and i goes to 1, then ++i gives 2 and 3, clearing slots 1 and 2; with
            // three images no add button is made, and ++i gives 4, so the loop does not run.
            while(++i <= 3)
            { ImageButton icon = (ImageButton) standardView.findViewById(icons[i-1]);
                icon.setBackgroundResource(R.color.transparent);
            }
        }
        else if (rows.get(row) instanceof NamedCount)
        { standardView = inflater.inflate(R.layout.row_lefttextrighticon, null);
            holder.label = (TextView) standardView.findViewById(R.id.lefttext);
            NamedCount leftrighticontext = (NamedCount) rows.get(row);
            holder.label.setText(leftrighticontext.name);
            // The count field is used as an icon resource id, with -1 leaving the layout's icon.
            if(leftrighticontext.count != -1) {
                ImageView rightIcon = (ImageView) standardView.findViewById(R.id.righticon);
                rightIcon.setImageResource(leftrighticontext.count);
            }
            int id = leftrighticontext.id;
        }
        else if (rows.get(row) instanceof IntValue)
        { standardView = inflater.inflate(R.layout.row_mood, null);
            IntValue indexedText = (IntValue) rows.get(row);
            RadioGroup group = (RadioGroup) standardView.findViewById(R.id.radioGroup);
            // -1 both as the stored value and as the argument to RadioGroup.check means "no
            // selection".
            int mood = -1;
            // Only the odd values 1, 3, 5, 7 and 9 map to the five mood buttons; for example 5
            // checks the third. Any other value except -1 leaves mood at -1, so check clears the
            // group.
            if(indexedText.value != -1)
            { switch(indexedText.value)
                { case 1: mood = R.id.mood1;
                    break;
                    case 3: mood = R.id.mood2;
                        break;
                    case 5: mood = R.id.mood3;
                        break;
                    case 7: mood = R.id.mood4;
                        break;
                    case 9: mood = R.id.mood5;
                        break;
                }
                group.check(mood);
            }
            // Attached after the initial check, so binding the stored mood does not fire the
            // listener.
            group.setOnCheckedChangeListener(new RadioCheckListener(this));
        }
        else if (rows.get(row) instanceof TaggedToggle)
        { standardView = inflater.inflate(R.layout.row_leftright_password, null);
            holder.label = (TextView) standardView.findViewById(R.id.lefttext);
            TaggedToggle lefttextrow = (TaggedToggle)rows.get(row);
            holder.label.setText(lefttextrow.name);
            TextView rightText = (TextView) standardView.findViewById(R.id.righttext);
            EditText value = (EditText)standardView.findViewById(R.id.edittext);
            ImageView rightIcon = (ImageView)standardView.findViewById(R.id.righticon);
            String textValue = lefttextrow.label;
            // As in the plain left-right row, null and the text "null" are both treated as empty.
            if(textValue == null || textValue.equalsIgnoreCase("null"))
            { value.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                rightIcon.setVisibility(View.VISIBLE);
            }
            else
            { value.setText(lefttextrow.label);
                rightText.setText(lefttextrow.label);
                // A null typeface with NORMAL style falls back to the default typeface, unlike the
                // other rows, which use the shared fonts.
                value.setTypeface(null, Typeface.NORMAL);
                rightIcon.setVisibility(View.GONE);
            }
            int color = lefttextrow.index;
            // Enabled rows show the editable field and disabled rows the read-only text,
            // overriding the visibility set above.
            if(lefttextrow.enabled)
            { value.setVisibility(View.VISIBLE);
                rightText.setVisibility(View.INVISIBLE);
                String key = lefttextrow.name;
                // The watcher is keyed by the row's name, so edits are reported against that
                // field.
                value.addTextChangedListener(new LabelTextWatcher(this, key));
                value.setOnEditorActionListener(new ValueEditorActionListener(this));
            }
            else
            { value.setVisibility(View.INVISIBLE);
                rightText.setVisibility(View.VISIBLE);
            }
        }
        else if (rows.get(row) instanceof LabelPair)
        { standardView = inflater.inflate(R.layout.row_label_edittext, null);
            LabelPair labelPair = (LabelPair)rows.get(row);
            TextView labelText = (TextView)standardView.findViewById(R.id.label);
            // The first string is the label and the second the editable value.
            labelText.setText(labelPair.first);
            EditText dateView = (EditText)standardView.findViewById(R.id.edittext);
            dateView.setText(labelPair.second);
            // The watcher is added after setText, so filling the field does not trigger it.
            dateView.addTextChangedListener(new ResetTextWatcher(this));
            dateView.setOnEditorActionListener(new ValueEditorActionListener(this));
        }
        else if (rows.get(row) instanceof SwitchRow)
        { standardView = inflater.inflate(R.layout.row_text_switch, null);
            holder.label = (TextView) standardView.findViewById(R.id.text);
            SwitchRow row_name = (SwitchRow)rows.get(row);
            holder.label.setText(row_name.label);
            Switch settings_switch = (Switch)standardView.findViewById(R.id.row_switch);
            settings_switch.setChecked(row_name.checked);
            // Replaces the switch's layout id with the row's switchId, so code that looks the
            // switch up by its id from the layout no longer finds it in this row.
            settings_switch.setId(row_name.switchId);
            // The row object supplies its own listener, unlike the other rows, which get listeners
            // built around this adapter.
            settings_switch.setOnCheckedChangeListener(row_name.listener);
        }
        // Every returned view carries a holder, even when the branch filled none of its fields.
        standardView.setTag(holder);
        return standardView;
    }
}
