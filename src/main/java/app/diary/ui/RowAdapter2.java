/*
 * Turns a mixed ArrayList of row-model objects into list rows, choosing a layout and wiring for
 * each item by its runtime type in a long instanceof chain inside getView. The single callback
 * object given to the constructor is cast to four interfaces, and most interactive widgets report
 * through it: taps go to selectBrand, selectValue or selectIndex, text edits go to onValue, the
 * keyboard Done action goes to onEnterPressed, and seek bars and the spinner report directly to
 * it. Switch rows instead use the listener carried by their own model. After a branch builds its
 * row, getView stores a RowViewHolder as the view tag and applies the row's background color and
 * multiply filter. A brand autocomplete row reads its suggestions through a BrandDao over
 * DatabaseUpgrader.database, with the Convert and Process helpers.
 */
package app.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptomsbase.rows.AnalysisPeriodRow;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.EditTextWithDeleteRow;
import com.teldanex.mysymptomsbase.rows.EntryRecord;
import com.teldanex.mysymptomsbase.rows.IdentifiedEntry;
import com.teldanex.mysymptomsbase.rows.IndexedList;
import com.teldanex.mysymptomsbase.rows.IndexedText;
import com.teldanex.mysymptomsbase.rows.IntensityThresholdRow;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.ItemRecord;
import com.teldanex.mysymptomsbase.rows.LabelPair;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.ListHolder;
import com.teldanex.mysymptomsbase.rows.NameHolder;
import com.teldanex.mysymptomsbase.rows.NamedCount;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.NumberedText;
import com.teldanex.mysymptomsbase.rows.RangeEntry;
import com.teldanex.mysymptomsbase.rows.ReadOnlyName;
import com.teldanex.mysymptomsbase.rows.ResearchStudyRow;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.rows.SwitchRow;
import com.teldanex.mysymptomsbase.rows.SymptomDetail;
import com.teldanex.mysymptomsbase.rows.SymptomRow;
import com.teldanex.mysymptomsbase.rows.TaggedToggle;
import com.teldanex.mysymptomsbase.rows.TextValue;
import com.teldanex.mysymptomsbase.rows.TimestampedEntry;
import com.teldanex.mysymptomsbase.rows.TitledEntry;
import app.db.DatabaseUpgrader;
import app.db.dao.BrandDao;

import java.util.ArrayList;

public class RowAdapter2 extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list, held by reference; the class of each element decides which branch of
	 * getView draws it.
	 */
	private ArrayList items;
	private Context context;
	/**
	 * Set to the field of the last TextValue row drawn, so the owner can read the typed brand from
	 * outside; null until such a row is built.
	 */
	public AutoCompleteTextView autoCompleteField;
	/**
	 * The next four fields are the same object as callback, cast once to each listener type the
	 * rows need.
	 */
	final OnSeekBarChangeListener seekListener;
	final EventCallbacks callback;
	final OnItemSelectedListener itemSelectedListener;
	final ItemPickListener checkListener;
    /**
     * Serves the initial suggestion cursor for TextValue rows and each filtered query run by
     * Process.
     */
    BrandDao database;
	
	/**
	 * Each cast throws ClassCastException unless callback implements every one of the four
	 * interfaces. DatabaseUpgrader.database must already be set, because the BrandDao is built
	 * here.
	 */
	public RowAdapter2(Context context, EventCallbacks callback, ArrayList items, int[] theitemIDs) {
		super();
		this.context = context;
		this.callback = callback;
		this.seekListener = (OnSeekBarChangeListener) callback;
		this.checkListener = (ItemPickListener) callback;
		this.itemSelectedListener = (OnItemSelectedListener)callback;
		this.items = items;
        this.database = new BrandDao(DatabaseUpgrader.database);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the position as the id, so an id follows the slot and not the object once the
		// list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
	    // Of these, getItemViewType only ever returns 0 or 1.
	    return 5;
	}

	@Override
	public int getItemViewType(int position) {
	    if (items.get(position) instanceof IconTextRow) {
	    	return 0;
	    }
	    if (items.get(position) instanceof String) {
	    	return 1;
	    }
	    return -1;
	}
	
	@Override
    public boolean isEnabled(int position) {
        // Header rows can't be selected, IconTextRow rows follow their own enabled flag, and all
        // other rows are enabled.
        if(items.get(position) instanceof ConstantText)
        	return false;
        if (items.get(position) instanceof IconTextRow) {
	    	IconTextRow s = (IconTextRow)items.get(position);
	        return s.enabled;
	    }
        return true;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RowViewHolder viewHolder = null;
		boolean isSetHighlightColor = false;
		
		if (convertView == null) {
			viewHolder = new RowViewHolder();
		} else {
			// A recycled view must carry a RowViewHolder tag, because this cast assumes one.
			viewHolder = (RowViewHolder) convertView.getTag();
		}
		// Clears widget references left from the row this holder last described; each branch then
		// refills only the fields it uses.
		viewHolder.spinner = null;
		viewHolder.editText = null;
		viewHolder.subtitle = null;
		viewHolder.title = null;
		viewHolder.icon = null;
		viewHolder.seekBar = null;
		viewHolder.rightIcon = null;

		// background color of the row; 0 keeps the default background
    	int j=0;
		// color multiplied into the background; 0 applies no filter
		int colorFilter = 0;
	    if (items.get(position) instanceof SymptomDetail) {
	    	SymptomDetail rsr = (SymptomDetail)items.get(position);
			// The title goes into the id view, subtitle into the label, and iconName into the main
			// text.
			convertView = inflater.inflate(R.layout.row_text_icon, null);
			TextView id_text = (TextView) convertView.findViewById(R.id.id);
			id_text.setText(rsr.title + "");
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.rowlabel);
			viewHolder.subtitle.setText(rsr.subtitle);
			viewHolder.title = (TextView) convertView.findViewById(R.id.text);
			viewHolder.title.setText(rsr.iconName);
			// With a note, the main text shows it as an italic hint on light gray. That gray stays
			// because j is still 0, and applyRowState leaves the background as it is.
			if(rsr.note != null) {
				viewHolder.title.setTypeface(null, Typeface.ITALIC);
				viewHolder.title.setHint(rsr.note);
				convertView.setBackgroundColor(Color.LTGRAY);
			}
			viewHolder.rightIcon = (ImageView)convertView.findViewById(R.id.righticon);
			// A value of -1 means no right icon; any other value is used as a drawable resource
			// id.
			if(rsr.position != -1)
				viewHolder.rightIcon.setImageResource(rsr.position);
	    } else if (items.get(position) instanceof IconTextRow) {
	    	IconTextRow s = (IconTextRow)items.get(position);
        	convertView = inflater.inflate(R.layout.row_icon_text, null);
        	TextView id = (TextView) convertView.findViewById(R.id.rit_id);
			id.setText(s.id + "");
        	viewHolder.title = (TextView) convertView.findViewById(R.id.rit_text);
        	viewHolder.title.setText(s.text);
        	
        	viewHolder.icon = (ImageView) convertView.findViewById(R.id.rit_icon);
			// Rows whose text starts with "Add " are drawn in the brand color.
			if (s.text.startsWith("Add ")) {
				viewHolder.title.setTextColor(context.getResources().getColor(R.color.brand_color));
			}
        	// Both values are applied after the chain ends. A nonzero backgroundColor replaces the
        	// background outright.
        	isSetHighlightColor = s.highlight;
        	j = s.backgroundColor;
        	if(s.iconRes != -1)
        		viewHolder.icon.setImageResource(s.iconRes);

        	viewHolder.rightIcon = (ImageView)convertView.findViewById(R.id.rit_righticon);
        	if(s.rightIconRes != -1)
        		viewHolder.rightIcon.setImageResource(s.rightIconRes);
        	
        } else if (items.get(position) instanceof ItemRecord) {
        	ItemRecord s = (ItemRecord) items.get(position);
        	convertView = inflater.inflate(R.layout.row_icon_text_toggle, null);
        	TextView id = (TextView) convertView.findViewById(R.id.id);
			id.setText(s.id + "");
        	viewHolder.title = (TextView) convertView.findViewById(R.id.text);
        	viewHolder.title.setText((s.text));
        	viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
        	ToggleButton toggle = (ToggleButton)convertView.findViewById(R.id.togglebutton);
        	toggle.setChecked(s.checked);
        	j = s.backgroundColor;
        	if(s.iconRes != -1)
        		viewHolder.icon.setImageResource(s.iconRes);

        	// The click handler only sets the toggle to the state it already took. Nothing is
        	// written to the ItemRecord, so the row shows s.checked again whenever it is rebuilt.
        	toggle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean checked = ((ToggleButton)v).isChecked();
					((ToggleButton)v).setChecked(checked);
				}});
        	
        } else if (items.get(position) instanceof EntryRecord) {
        	EntryRecord rsr = (EntryRecord) items.get(position);
        	convertView = inflater.inflate(R.layout.row_barcode, null);
        	TextView id = (TextView) convertView.findViewById(R.id.rit_id);
			id.setText(rsr.id + "");
        	viewHolder.title = (TextView) convertView.findViewById(R.id.rit_text);
        	// With no text the view keeps the layout's own text, in italics. Real text is drawn in
        	// normal style, because a reused typeface setting must be reset.
        	if(rsr.text == null) {
        		viewHolder.title.setTypeface(null, Typeface.ITALIC);
        	} else {
        		viewHolder.title.setText(rsr.text);
        		viewHolder.title.setTypeface(null, Typeface.NORMAL);
        	}
        	viewHolder.icon = (ImageView) convertView.findViewById(R.id.rit_icon);
        	isSetHighlightColor = rsr.highlight;
        	if(rsr.iconRes != -1)
        		viewHolder.icon.setImageResource(rsr.iconRes);
        	j = rsr.backgroundColor;
        } else if (items.get(position) instanceof ConstantText) {
			// Section header; isEnabled returns false for these rows.
			convertView = inflater.inflate(R.layout.row_header, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.text);
			ConstantText ct = (ConstantText) items.get(position);
			viewHolder.title.setText(ct.name);
        } else {
			if (items.get(position) instanceof ReadOnlyName) {
				convertView = inflater.inflate(R.layout.row_simpletext, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.text);
				viewHolder.title.setText(((ReadOnlyName) items.get(position)).name);
			} else if (items.get(position) instanceof TitledEntry) {
				convertView = inflater.inflate(R.layout.row_text_with_delete, null);
				TextView uuid = (TextView) convertView.findViewById(R.id.uuid);
				// Falls back to R.id.id when the inflated layout has no uuid view.
				if(uuid == null)
					uuid = (TextView) convertView.findViewById(R.id.id);
				uuid.setText(((TitledEntry) items.get(position)).note + "");
				viewHolder.title = (TextView) convertView.findViewById(R.id.text);
				viewHolder.title.setText(((TitledEntry) items.get(position)).title);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				int r = ((TitledEntry) items.get(position)).number;
				if(r != -1)
					viewHolder.icon.setImageResource(r);
				Button delete = (Button)convertView.findViewById(R.id.delete_button);
				// The note string is the key passed to callbacks. Delete sends it to selectBrand,
				// and tapping the row sends it to selectValue.
				final String uud = ((TitledEntry) items.get(position)).note;
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.selectBrand(uud);
					}});
				
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.selectValue(uud);
					}});
				// Returns before the shared tail, so this row gets no holder tag and no background
				// color or filter.
				return convertView;
			} else if (items.get(position) instanceof TimestampedEntry) {
				convertView = inflater.inflate(R.layout.row_text_with_delete, null);
				TextView uuid = (TextView) convertView.findViewById(R.id.uuid);
				if(uuid == null)
					uuid = (TextView) convertView.findViewById(R.id.id);
				uuid.setText(((TimestampedEntry) items.get(position)).note + "");
				viewHolder.title = (TextView) convertView.findViewById(R.id.text);
				// Title and subtitle share one view, separated by a space, for example "Meal
				// 08:30".
				viewHolder.title.setText(((TimestampedEntry) items.get(position)).title + " " + ((TimestampedEntry) items.get(position)).subtitle);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				int r = ((TimestampedEntry) items.get(position)).rank;
				if(r != -1)
					viewHolder.icon.setImageResource(r);
				Button delete = (Button)convertView.findViewById(R.id.delete_button);
				final String uud = ((TimestampedEntry) items.get(position)).note;
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.selectBrand(uud);
					}});
				
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike TitledEntry, both the delete button and a tap on the row call
						// selectBrand with the same key.
						callback.selectBrand(uud);
					}});
				// Also skips the tag and the background step.
				return convertView;
			} else if (items.get(position) instanceof EditTextWithDeleteRow) {
	        	convertView = inflater.inflate(R.layout.row_edittext_with_delete, null);
	        	TextView id = (TextView) convertView.findViewById(R.id.row_id);
				id.setText(((EditTextWithDeleteRow)(items.get(position))).id + "");
	        	EditText editText = (EditText) convertView.findViewById(R.id.edittext);
	        	final Object row_id = ((EditTextWithDeleteRow)(items.get(position))).item;
	        	editText.setText(((EditTextWithDeleteRow)items.get(position)).text);
	        	editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count) {
					}
	        	});
	        	Button delete = (Button)convertView.findViewById(R.id.delete_button);
				// Delete reports the row's id string to selectBrand.
				final String uud = ((EditTextWithDeleteRow)(items.get(position))).id;
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.selectBrand(uud);
					}});
	        } else if (items.get(position) instanceof StringValue) {
	        	convertView = inflater.inflate(R.layout.row_notes, null);
	        	viewHolder.editText = (EditText) convertView.findViewById(R.id.rn_edittext);
	        	StringValue sv = (StringValue) items.get(position);
	        	// Text is forced to black so it stays readable whatever the layout's theme colors
	        	// are.
	        	viewHolder.editText.setTextColor(Color.BLACK);
	        	viewHolder.editText.setText(sv.text);
	        	viewHolder.editText.setFocusable(true);
	        } else if (items.get(position) instanceof NameHolder) {
	        	convertView = inflater.inflate(R.layout.row_editnotes, null);
	        	viewHolder.editText = (EditText) convertView.findViewById(R.id.rn_edittext);
	        	NameHolder sv = (NameHolder) items.get(position);
	        	viewHolder.editText.setTextColor(Color.BLACK);
	        	viewHolder.editText.setText(sv.name);
	        	viewHolder.editText.setFocusable(true);
	        	// Any touch reports the current text through onValue with a null key. Returning
	        	// true consumes the event, so the EditText's own touch handling does not run.
	        	viewHolder.editText.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event){
						checkListener.onValue(null, (String)((EditText)v).getText().toString());
						return true;
					}});
	        	viewHolder.editText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Each keystroke reports the whole current text with a null key.
						checkListener.onValue(null, s.toString());
					}
	        		
	        	});
	        } else if (items.get(position) instanceof IndexedList) {
	        	convertView = inflater.inflate(R.layout.row_spinner, null);
	        	viewHolder.spinner = (Spinner) convertView.findViewById(R.id.rs_spinner);
	        	
        		IndexedList spinnerarray = (IndexedList)items.get(position);
	        	// The spinner lists spinnerarray.items through SpinnerAdapter, drawn with the
	        	// icon-text row layout.
	        	SpinnerAdapter adapter2 = new SpinnerAdapter(context, R.layout.row_icon_text, spinnerarray.items);

	        	viewHolder.spinner.setAdapter(adapter2);
	        	// The size field is used as the index of the initially selected entry.
	        	viewHolder.spinner.setSelection(spinnerarray.size);
	        	// The shared listener is set after setSelection. Whether the selection from setup
	        	// reaches it depends on when the spinner lays out.
	        	viewHolder.spinner.setOnItemSelectedListener(itemSelectedListener);
	        } else if (items.get(position) instanceof SymptomRow) {
	        	convertView = inflater.inflate(R.layout.row_symptom, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.rs_text);
	        	final SymptomRow r2 = (SymptomRow)items.get(position);
	        	viewHolder.title.setText(r2.name);
	        	viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.rs_seekbar);
	        	// The bar starts at the stored intensity, and the label beside it shows the same
	        	// number. Only the callback can change either one after that.
	        	viewHolder.seekBar.setProgress(r2.intensity);
	        	TextView valueLabel = (TextView)convertView.findViewById(R.id.rs_textvalue); 
	        	valueLabel.setText(r2.intensity + "");
	        	
	        	TextView rowIdLabel = (TextView)convertView.findViewById(R.id.rs_row_id); 
	        	// The row id is written into its own view inside this row's layout.
	        	rowIdLabel.setText(r2.id + "");
	        	
	        	TextView leftlabel = (TextView)convertView.findViewById(R.id.rs_textleft);
	        	TextView rightlabel = (TextView)convertView.findViewById(R.id.rs_textright);
	        	leftlabel.setText(r2.leftLabel);
	        	rightlabel.setText(r2.rightLabel);
	        	// Every SymptomRow shares this listener, so it gets the SeekBar of whichever row
	        	// moved.
	        	viewHolder.seekBar.setOnSeekBarChangeListener(seekListener);
	        } else if (items.get(position) instanceof TextValue) {
	        	convertView = inflater.inflate(R.layout.row_brand_autocomplete, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.lefttext);
	        	final TextValue rsr = (TextValue)items.get(position);
	        	autoCompleteField = (AutoCompleteTextView)convertView.findViewById(R.id.autocomplete);
	            // Suggestions start after the first typed character.
	            autoCompleteField.setThreshold(1);
	            autoCompleteField.setText(rsr.text);
	            // An empty query fills the first cursor before any filtering happens.
	            Cursor c = database.queryBrands("");

	     		// The adapter maps the name column to the built-in text1 view. With the observer
	     		// flag, the adapter refreshes when the cursor's content changes.
	     		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
	     	                android.R.layout.simple_list_item_1, c, new String[] {"name"}, //"name" is the database column shown in the suggestions
	     	                new int[] {android.R.id.text1},CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	     		
	        	autoCompleteField.setAdapter(adapter);
	        	// Without the converter, a picked suggestion would put the cursor's toString into
	        	// the field instead of the brand name.
	        	adapter.setCursorToStringConverter(new Convert());
	        	// Each typed change runs Process to get a new filtered cursor.
	        	adapter.setFilterQueryProvider(new Process());
	        	
	        } else if (items.get(position) instanceof NamedToggle) {
	        	convertView = inflater.inflate(R.layout.row_leftright_text, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.lefttext);
	        	NamedToggle row = (NamedToggle)items.get(position);
	        	viewHolder.title.setText(row.name);
	        	final TextView rightText = (TextView) convertView.findViewById(R.id.righttext);
	        	final EditText editText = (EditText) convertView.findViewById(R.id.edittext);
	        	ImageView img = (ImageView)convertView.findViewById(R.id.righticon);
	        	// The row name is captured as the key sent with every text change from this row.
	        	final String old = row.name;
	        	// A null label or the literal text "null", in any case, hides both text views and
	        	// shows the icon instead.
	        	if(row.label == null || row.label.equalsIgnoreCase("null")) {
	        		editText.setVisibility(View.GONE);
	        		rightText.setVisibility(View.GONE);
	        		img.setVisibility(View.VISIBLE);
	        	} else {
	        		editText.setText(row.label);
	        		rightText.setText(row.label);
	        		editText.setTypeface(null, Typeface.NORMAL);
	        		img.setVisibility(View.GONE);
	        	}
	        	// The same value becomes the background color and the multiply filter. For
	        	// 0xFFCCCCCC, each channel ends near 0xCC*0xCC/255 = 0xA3, which is darker than
	        	// the plain color.
	        	j = row.index;
	        	colorFilter = j;
	        	// This check runs after the label check, so an enabled row shows its edit field
	        	// even when the label was null and the field had been set to GONE.
	        	if(row.enabled) {
	        		editText.setVisibility(View.VISIBLE);
	        		rightText.setVisibility(View.INVISIBLE);
	        		editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							// Sends the row name with the full new text on every edit.
							checkListener.onValue(old, s.toString());
						}        		
	        		});
	        		
		            editText.setOnEditorActionListener(new OnEditorActionListener() {
		                @Override
	                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                        boolean handled = false;
	                        // Only the Done action is consumed and forwarded. Other actions return
	                        // false so the default handling still runs.
	                        if (actionId == EditorInfo.IME_ACTION_DONE) {
	                        	callback.onEnterPressed();
	                            handled = true;
	                        }
	                        return handled;
	                    }
	                });
	        	} else {
	        		editText.setVisibility(View.INVISIBLE);
	        		rightText.setVisibility(View.VISIBLE);
	        	}
	        	
        	} else if (items.get(position) instanceof TaggedToggle) {
	        	// Same logic as the NamedToggle branch, with the password layout for the edit
	        	// field.
	        	convertView = inflater.inflate(R.layout.row_leftright_password, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.lefttext);
	        	TaggedToggle row = (TaggedToggle)items.get(position);
	        	viewHolder.title.setText(row.name);
	        	final TextView rightText = (TextView) convertView.findViewById(R.id.righttext);
	        	final EditText editText = (EditText) convertView.findViewById(R.id.edittext);
	        	ImageView img = (ImageView)convertView.findViewById(R.id.righticon);
	        	final String old = row.name;
	        	if(row.label == null || row.label.equalsIgnoreCase("null")) {
	        		editText.setVisibility(View.GONE);
	        		rightText.setVisibility(View.GONE);
	        		img.setVisibility(View.VISIBLE);
	        	} else {
	        		editText.setText(row.label);
	        		rightText.setText(row.label);
	        		editText.setTypeface(null, Typeface.NORMAL);
	        		img.setVisibility(View.GONE);
	        	}
	        	j = row.index;
	        	colorFilter = j;
	        	if(row.enabled) {
	        		editText.setVisibility(View.VISIBLE);
	        		rightText.setVisibility(View.INVISIBLE);
	        		editText.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							checkListener.onValue(old, s.toString());
						}        		
	        		});
	        		
		            editText.setOnEditorActionListener(new OnEditorActionListener() {
		                @Override
	                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                        boolean handled = false;
	                        if (actionId == EditorInfo.IME_ACTION_DONE) {
	                        	callback.onEnterPressed();
	                            handled = true;
	                        }
	                        return handled;
	                    }
	                });
	        	} else {
	        		editText.setVisibility(View.INVISIBLE);
	        		rightText.setVisibility(View.VISIBLE);
	        	}
	        	
	        } else if (items.get(position) instanceof RangeEntry) {
	        	// A plain button with the entry's name. No listener is set here.
	        	convertView = inflater.inflate(R.layout.row_button, null);
	        	Button b = (Button)convertView.findViewById(R.id.rb_button);
	        	b.setText(((RangeEntry)items.get(position)).name);

	        } else if (items.get(position) instanceof IndexedText) {
	        	convertView = inflater.inflate(R.layout.row_item_title, null);
	        	EditText et = (EditText)convertView.findViewById(R.id.rit_text);
	        	IndexedText it = (IndexedText)items.get(position);
	        	et.setText(it.text);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.rit_icon);
				// A value of -1 means no icon; otherwise the id is a drawable resource.
				if(it.id != -1) {
					viewHolder.icon.setImageResource(it.id);
				}
				et.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						checkListener.onValue(null, s.toString());
					}        		
				});
        		
	            et.setOnEditorActionListener(new OnEditorActionListener() {
	                @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                    boolean handled = false;
	                    if (actionId == EditorInfo.IME_ACTION_DONE) {
	                    	callback.onEnterPressed();
	                        handled = true;
	                    }
	                    return handled;
	                }
	            });
	            // The flag goes to applyRowState, which makes no use of it.
	            isSetHighlightColor = true;

	        } else if (items.get(position) instanceof LabelPair) {
				convertView = inflater.inflate(R.layout.row_label_edittext, null);
				LabelPair sp = (LabelPair) items.get(position);
				TextView label = (TextView)convertView.findViewById(R.id.label);
				label.setText(sp.first);
				EditText et = (EditText) convertView.findViewById(R.id.edittext);
				et.setText(sp.second);
				// Edits report the new text with a null key, so the receiver can't tell which
				// LabelPair changed.
				et.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						checkListener.onValue(null, s.toString());
					}        		
				});
	        		
				et.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							callback.onEnterPressed();
							handled = true;
						}
						return handled;
					}
				});
				isSetHighlightColor = true;
	        } else if (items.get(position) instanceof LimitHolder) {
	        	// Empty spacer row.
	        	convertView = inflater.inflate(R.layout.row_space, null);
	        } else if (items.get(position) instanceof ScoreSnapshot) {
	        	convertView = inflater.inflate(R.layout.row_fullbutton, null);
	        	final Button fb = (Button)convertView.findViewById(R.id.fullbutton);
	        	final ScoreSnapshot ss = (ScoreSnapshot) items.get(position);
	        	// The min field is used as the button's background color and max as its text
	        	// color. A click sends the order value to selectIndex.
	        	final int myScore = ss.order;
	        	fb.setText(ss.name);
	        	fb.setBackgroundColor(ss.min);
	        	fb.setTextColor(ss.max);
	        	fb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						callback.selectIndex(myScore);
					}});
	        	
	    }  else if (items.get(position) instanceof AnalysisPeriodRow) {
	        	convertView = inflater.inflate(R.layout.row_analysisperiod, null);
	        	AnalysisPeriodRow ap = (AnalysisPeriodRow) items.get(position);
	        	((TextView)convertView.findViewById(R.id.ap_lefttext)).setText(ap.title);
	        	((TextView)convertView.findViewById(R.id.ap_righttext)).setText(ap.progress+ap.separator+ap.unit);
				viewHolder.seekBar = (SeekBar)convertView.findViewById(R.id.ap_seekbar);
				// setProgress runs before setMax. ProgressBar clamps progress to the max in force
				// at that moment, so a progress above the layout's default max is cut down before
				// the real max is set.
				viewHolder.seekBar.setProgress(ap.progress);
				viewHolder.seekBar.setMax(ap.max);
				// The model's hash is stored on the bar, which gives the shared seekListener a
				// value tied to this row object.
				viewHolder.seekBar.setTag(ap.hashCode());
				
	        	((TextView)convertView.findViewById(R.id.ap_lowerlimit)).setText(ap.lowerLabel);
	        	((TextView)convertView.findViewById(R.id.ap_upperlimit)).setText(ap.upperLabel);
				viewHolder.seekBar.setOnSeekBarChangeListener(seekListener);
				
	        } else if (items.get(position) instanceof IntensityThresholdRow) {
				convertView = inflater.inflate(R.layout.row_intensitythreshold, null);
				IntensityThresholdRow itr = (IntensityThresholdRow) items.get(position);
				((TextView)convertView.findViewById(R.id.ap_lefttext)).setText(itr.title);
				// The bar holds the threshold minus one, so the label adds it back
				((TextView)convertView.findViewById(R.id.ap_righttext)).setText((itr.progress+1)+itr.separator+itr.unit);
				viewHolder.seekBar = (SeekBar)convertView.findViewById(R.id.ap_seekbar);
				viewHolder.seekBar.setProgress(itr.progress);
				viewHolder.seekBar.setMax(itr.max);
				viewHolder.seekBar.setTag(itr.hashCode());
				
				((TextView)convertView.findViewById(R.id.ap_lowerlimit)).setText(itr.lowerLabel);
				((TextView)convertView.findViewById(R.id.ap_upperlimit)).setText(itr.upperLabel);
				viewHolder.seekBar.setOnSeekBarChangeListener(seekListener);
				
				RadioGroup toggleGroup = ((RadioGroup)convertView.findViewById(R.id.toggleGroup));
				toggleGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The checked view id is passed to selectIndex as is, not as a 0 or 1
						// choice.
						boolean bool = (checkedId == R.id.greaterthan_button)?true:false;
						callback.selectIndex(checkedId);
						// Only the child whose id matches stays checked, so the two ToggleButtons
						// behave as a single choice.
						for (int i = 0; i < group.getChildCount(); i++) {
							ToggleButton view = (ToggleButton) group.getChildAt(i);
							view.setChecked(view.getId() == checkedId);
				        }
					}});
				// The initial state comes from greaterThan, which checks either the greater-than
				// button or the less-than button.
				int checkid = (itr.greaterThan)?R.id.greaterthan_button:R.id.lessthan_button;
				for (int i = 0; i < toggleGroup.getChildCount(); i++) {
					ToggleButton view = (ToggleButton) toggleGroup.getChildAt(i);
			         view.setChecked(view.getId() == checkid);
			    }
			} else if (items.get(position) instanceof NumberedText) {
	        	convertView = inflater.inflate(R.layout.row_iconbutton, null);
	        	Button ib = (Button)convertView.findViewById(R.id.button);
	        	NumberedText n = (NumberedText) items.get(position);
	        	// The same number is used as the background drawable and as the value sent to
	        	// selectIndex on a click.
	        	ib.setBackgroundResource(n.number);
	        	ib.setText(n.text);
	        	final int number = n.number;
	        	ib.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.selectIndex(number);
					}; 
				});
			} else if (items.get(position) instanceof ListHolder) {
				convertView = inflater.inflate(R.layout.row_images, null);
				ImageButton b;
				// There are three image slots, so the list must hold at most three bitmaps.
				int[] ids = {R.id.imageview1, R.id.imageview2, R.id.imageview3};
				int k = 0;
				for(Bitmap bm:(ArrayList<Bitmap>)((ListHolder)items.get(position)).items) {
					b = (ImageButton)convertView.findViewById(ids[k]);
					b.setImageBitmap(bm);
					k++;
					final int l = k-1;
					// Each image reports its zero-based slot. For two bitmaps, the first sends 0
					// and the second sends 1.
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							callback.selectIndex(l);
						}; 
					});
				}
				// When a slot is free, it becomes a fixed 70 by 70 pixel add button with weight 0,
				// and it reports k, the count of bitmaps. With one bitmap, slot 1 is the add
				// button and sends 1.
				if(k < 3) {
					// first free slot becomes the "add picture" button
					b = (ImageButton)convertView.findViewById(ids[k]);	
					b.setBackgroundResource(R.drawable.camera_add);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)b.getLayoutParams();
		            params.width = 70;
		            params.height = 70;
		            params.weight = 0;
		            b.setLayoutParams(params);
		            final int l = k;
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							callback.selectIndex(l);
						}; 
					});
				}
				// Skips past the add slot, so only the slots after it are cleared. With one
				// bitmap, k becomes 2 and slot 2 turns transparent. With three bitmaps, k becomes
				// 4 and nothing is cleared.
				k++;
				for(int l = k;l<ids.length;l++) {
					b = (ImageButton)convertView.findViewById(ids[l]);
					b.setBackgroundResource(R.color.transparent);
				}
			} else if (items.get(position) instanceof NamedCount) {
	        	convertView = inflater.inflate(R.layout.row_lefttextrighticon, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.lefttext);
	        	NamedCount nc = (NamedCount)items.get(position);
	        	viewHolder.title.setText(nc.name);
	        	// A count of -1 leaves the icon empty; any other count is used as a drawable
	        	// resource id.
	        	if(nc.count != -1) {
	        		ImageView img = (ImageView) convertView.findViewById(R.id.righticon);
	        		img.setImageResource(nc.count);
	        	}
	        	// Only a filter is applied here, with j left at 0, so the multiply step tints the
	        	// row's default background.
	        	colorFilter = nc.index;
	        } else if (items.get(position) instanceof SwitchRow) {
	        	convertView = inflater.inflate(R.layout.row_text_switch, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.text);
	        	SwitchRow swr = (SwitchRow)items.get(position);
	        	viewHolder.title.setText(swr.label);
	    	    Switch s = (Switch) convertView.findViewById(R.id.row_switch);
	            s.setChecked(swr.checked);
	        	// The switch takes the model's id, so the model's listener can tell switches apart
	        	// by the id. After this the switch no longer answers to R.id.row_switch.
	        	s.setId(swr.switchId);
	            s.setOnCheckedChangeListener(swr.listener);
	        } else if (items.get(position) instanceof ResearchStudyRow) {
	        	convertView = inflater.inflate(R.layout.row_research, null);
	        	viewHolder.title = (TextView) convertView.findViewById(R.id.research_name);
	        	ResearchStudyRow rsr = (ResearchStudyRow)items.get(position);
	        	viewHolder.title.setText(rsr.name);
	        	TextView title = (TextView) convertView.findViewById(R.id.research_link);
	        	// LinkMovementMethod makes the links in the HTML text respond to taps.
	        	title.setMovementMethod(LinkMovementMethod.getInstance());
	        	title.setClickable(true);
	        	title.setText(Html.fromHtml(rsr.html));
	        	Switch s = (Switch) convertView.findViewById(R.id.row_switch);
	            s.setChecked(rsr.checked);
	        	// As with SwitchRow, the model id replaces the switch's layout id before its own
	        	// listener is attached.
	        	s.setId(rsr.id);
	            s.setOnCheckedChangeListener(rsr.listener);
	        } else if (items.get(position) instanceof IdentifiedEntry) {
	        	convertView = inflater.inflate(R.layout.row_clinician, null);
	        	IdentifiedEntry rsr = (IdentifiedEntry)items.get(position);
        		TextView tv4 = (TextView)convertView.findViewById(R.id.name);
        		TextView tv5 = (TextView)convertView.findViewById(R.id.status);
        		tv4.setText(rsr.name);
        		tv5.setText(rsr.description);
        		TextView id_text = (TextView) convertView.findViewById(R.id.rit_id);
    			id_text.setText(rsr.id + "");
	        }
        }

		// The holder is stored so the next call with this view as convertView can read it.
		convertView.setTag(viewHolder);
		// A zero color keeps the background the branch or layout gave the row; any other value
		// replaces it with a solid color.
		if(j == 0) {
			applyRowState(convertView, position, isSetHighlightColor);
		} else {
			convertView.setBackgroundColor(j);
		}
		// Multiplies the filter color into whatever background is now set, including a solid color
		// set just above.
		if (colorFilter != 0)
			convertView.getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
		
		return convertView;

	}

	/**
	 * Every path returns the view it was given unchanged, so rows that reach it keep their
	 * existing background.
	 */
	private View applyRowState(View view, int position, boolean isHighlight) {

		if (items.get(position) instanceof ConstantText)
			return view;
		if (items.get(position) instanceof RangeEntry)
			return view;
		if (items.get(position) instanceof NumberedText)
			return view;
		if (items.get(position) instanceof ListHolder) {
		}
		return view;
	}
	
	   private class Convert implements SimpleCursorAdapter.CursorToStringConverter { 
  	    @Override 
  	    public CharSequence convertToString(Cursor cursor) { 
  	        // Throws IllegalArgumentException if the cursor has no name column.
  	        final int columnIndex = cursor.getColumnIndexOrThrow("name"); 

  	        // The brand name becomes the text placed in the field when a suggestion is picked.
  	        final String str = cursor.getString(columnIndex); 

  	        return str; 
  	    } 

  	} 

	private class Process implements FilterQueryProvider {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// The filter calls this off the UI thread with the typed text. Appending % gives the
			// DAO a prefix pattern, so typing "Ac" queries "Ac%".
			return database.queryBrands(constraint + "%");
		}

	}

}
