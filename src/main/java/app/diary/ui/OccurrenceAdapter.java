/*
 * Binds a list of mixed row objects to a list view using two layouts: a header layout for Date
 * rows and one entry layout shared by events and reactions. The row's class picks its layout
 * through getItemViewType. getView fills an event entry from its event type and items, while a
 * reaction entry's symptoms are queried from the database every time its row is bound. The rows
 * list is the adapter's only changing state; setItems replaces it and asks the list to redraw.
 */
package app.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.db.dao.EventTypeStore;
import app.model.EventType;
import app.model.IngestedItem;
import app.model.Reaction;
import app.model.TrackedEvent;

import com.mhs.mysymptoms.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the occurrences of a result, grouped by day: a Date is a day header, a TrackedEvent an
 * entry with its items, a Reaction an entry with its symptoms and their intensities. The marker
 * beside an entry has the colour of its series in the results' trends chart: results_score for
 * the item's events, results_item for the symptom's.
 */
public class OccurrenceAdapter extends BaseAdapter {
	private final SQLiteDatabase database;
	private final LayoutInflater inflater;
	private final Context context;
	private final EventTypeStore eventTypes;
	private ArrayList items;

	/**
	 * @param items the rows; null shows none
	 */
	public OccurrenceAdapter(SQLiteDatabase database, Context context, ArrayList items) {
		this.database = database;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.eventTypes = new EventTypeStore(database);
		// Keeping an empty list instead of null lets getCount and the other lookups run without
		// null checks.
		this.items = items == null ? new ArrayList() : items;
	}

	/**
	 * Shows other rows; null shows none.
	 */
	public void setItems(ArrayList items) {
		this.items = items == null ? new ArrayList() : items;
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the list from handing a header view to an entry row, or the reverse,
		// so getView can reuse convertView by row type alone.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position) instanceof Date ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Day headers cannot be selected or clicked; only entries can.
		return !(items.get(position) instanceof Date);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		if (item instanceof Date) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.row_occurrence_header, parent, false);
			((TextView) view.findViewById(R.id.occ_header)).setText(new SimpleDateFormat("EEEE dd MMMM yyyy").format((Date) item));
			return view;
		}
		View view = convertView != null ? convertView : inflater.inflate(R.layout.row_occurrence, parent, false);
		TextView time = (TextView) view.findViewById(R.id.occ_time);
		TextView title = (TextView) view.findViewById(R.id.occ_title);
		TextView text = (TextView) view.findViewById(R.id.occ_text);
		View marker = view.findViewById(R.id.occ_marker);
		// Entry times show as 24-hour hours and minutes, for example 08:05.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		if (item instanceof TrackedEvent) {
			TrackedEvent event = (TrackedEvent) item;
			time.setText(timeFormat.format(event.date));
			EventType type = eventTypes.findTypeById(event.typeId);
			title.setText(type != null ? type.name : "");
			StringBuilder names = new StringBuilder();
			// The separator is added only before the second and later names, so two items read
			// "Milk, Bread".
			for (Object ingested : event.findIngestedItems()) {
				names.append(names.length() > 0 ? ", " : "").append(((IngestedItem) ingested).name);
			}
			text.setText(names.toString());
			marker.setBackgroundColor(context.getResources().getColor(R.color.results_score));
		} else if (item instanceof Reaction) {
			Reaction reaction = (Reaction) item;
			time.setText(timeFormat.format(reaction.date));
			title.setText("Symptoms");
			text.setText(symptomsOf(reaction));
			marker.setBackgroundColor(context.getResources().getColor(R.color.results_item));
		}
		return view;
	}

	/**
	 * The reaction's symptoms with their intensities, for example "Bloating (5), Headache (3)".
	 */
	private String symptomsOf(Reaction reaction) {
		StringBuilder names = new StringBuilder();
		// Joins each of the reaction event's symptom rows to its symptom type to get the name; an
		// event with no symptom rows gives an empty string.
		Cursor cursor = database.rawQuery("SELECT t.name, r.intensity FROM reaction r, reactioneventtype t"
				+ " WHERE r.reactioneventtype_id=t._id AND r.reactionevent_id=?", new String[] {String.valueOf(reaction.id)});
		while (cursor.moveToNext()) {
			names.append(names.length() > 0 ? ", " : "").append(cursor.getString(0)).append(" (").append(cursor.getInt(1)).append(")");
		}
		cursor.close();
		return names.toString();
	}
}
