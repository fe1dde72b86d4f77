/*
 * Feeds a diary list with a mixed list of rows. Date objects become date header rows, and
 * TrackedEvent and Reaction objects become entry rows whose text comes from database lookups. The
 * constructor builds all its stores from one database, and every store except typeRepo also gets
 * one shared session store. getView queries these stores each time it binds an event or reaction
 * row. setItems replaces the list and asks the view to redraw.
 */
package app.diary.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventTypeDao;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaryAdapter2 extends BaseAdapter
{
	private IngestedStore eventRepo;
	private EventTypeStore typeRepo;
	private IngestedDetailDao ingestedRepo;
	private ReactionDao reactionRepo;
	private ReactionEventTypeDao symptomRepo;
	private final SQLiteDatabase database;
	
	private ArrayList items;
	private LayoutInflater inflater;
	/**
	 * Holds the detail list most recently fetched in getView. It is reassigned for each
	 * TrackedEvent row, so it carries nothing from one row to the next.
	 */
	private ArrayList events;
    private Context context;
	
	public DiaryAdapter2(SQLiteDatabase db, Context context, ArrayList items)
	{
		this.database = db;
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One session store is shared by every store that takes one.
        IngestedRef session = SessionManager.createSessionStore();
        this.eventRepo = new IngestedStore(db,session);
        this.typeRepo = new EventTypeStore(db);
        this.ingestedRepo = new IngestedDetailDao(db,session);
		this.reactionRepo = new ReactionDao(db,session);
		this.symptomRepo = new ReactionEventTypeDao(db,session);
	}
	
	public void setItems(ArrayList items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() 
	{
		// A null list counts as empty, so no rows are drawn, and getItem and getView are never
		// reached, until setItems supplies a list.
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so a row's id changes when rows are inserted or removed
		// before it.
		return position;
	}
	@Override
	public int getViewTypeCount()
	{
		// Only one view type is reported even though two layouts are used. That is why the entry
		// branch checks the tag type before reusing convertView.
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (items.get(position) instanceof Date) {
			// Header rows ignore convertView and always inflate a new view. Their Date tag makes
			// them fail the holder check if they are recycled into an entry row, so a fresh entry
			// layout is inflated instead.
			convertView = inflater.inflate(R.layout.row_datetime, null);
			Date date = (Date) items.get(position);
			convertView.setTag(date);
			
			// The pattern gives day of month, full weekday name, full month name and four-digit
			// year, in the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd EEEE MMMM yyyy");
			
			TextView dateTv = (TextView) convertView.findViewById(R.id.date);
			String str = sdf.format(date);
			dateTv.setText(str);
			convertView.setBackgroundColor(android.graphics.Color.parseColor("#00090909"));
			return convertView;

		} else {
			DiaryRowHolder2 holder = null;
			if (convertView != null && convertView.getTag() instanceof DiaryRowHolder2) {
				holder = (DiaryRowHolder2) convertView.getTag();
			} else {
				holder = new DiaryRowHolder2();
				convertView = inflater.inflate(R.layout.row_diary, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.event_icon);
				holder.type = (TextView)convertView.findViewById(R.id.event_type);
				holder.contents = (TextView)convertView.findViewById(R.id.event_contents);
				holder.time = (TextView)convertView.findViewById(R.id.event_time);
				holder.layout = convertView.findViewById(R.id.event_layout);
			}
			// The background is reset on every bind, so a recycled view does not keep the
			// medication colour or the symptom selector from an earlier row.
			holder.layout.setBackground(this.context.getResources().getDrawable(R.drawable.selector_row));

				String str = "";
				String eventName = "";
				int iconId = -1;
				if (items.get(position) instanceof TrackedEvent) {
					TrackedEvent te = (TrackedEvent) items.get(position);

					EventType et = typeRepo.findTypeById(te.typeId);

					IconResolver resolver = new IconResolver(this.database);
					iconId = resolver.iconForName(et.name);
					holder.icon.setImageResource(iconId);
					holder.type.setText(et.name);      
					
					// Stress entries show empty contents. Every other type lists the names of its
					// ingested items, one per line.
					if (!et.name.equalsIgnoreCase("Stress")) {
						String where = "ingestedevent_id = " + te.id;
						events = ingestedRepo.queryDetails(where);
						
						// A newline goes before every found name except the first. Details whose
						// uuid resolves to no item add nothing, so details A, missing, C give
						// "A\nC" with no blank line.
						boolean skipFirst = true;
						
						for (int j=0;j < events.size();j++ ) {
							IngestedDetail ie = (IngestedDetail) events.get(j);
							IngestedItem eventType = eventRepo.findByUuid(ie.ingestedUuid);
							if (eventType != null) {
								if (!skipFirst) {
									str += "\n";
								}
								str += eventType.name;
								skipFirst = false;
							}
						}
						
						holder.contents.setText(str);
					} else {
						holder.contents.setText("");
					}
					
					String time;
					// The time follows the device's 12/24-hour setting. For example, 14:05 shows
					// as "14:05" or, in an English locale, "2:05 PM".
					if (DateFormat.is24HourFormat(this.context)) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						time = sdf.format(te.date);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
						time = sdf.format(te.date);						
					}
					
					holder.time.setText(time);

					// Medication rows replace the selector background set above with a solid
					// colour.
					if (et.name.equalsIgnoreCase("Medication")) {
						holder.layout.setBackgroundColor(android.graphics.Color.parseColor("#5588FF88"));
					}
					
				} else if (items.get(position) instanceof Reaction) {
					Reaction r = (Reaction) items.get(position);

					String where = "reactionevent_id=" + r.id;

					ArrayList reactions = reactionRepo.queryReactions(where);
					
					// eventName stays "Symptom" unless one of the named symptoms below is found.
					// It chooses both the icon and the title.
					eventName = "Symptom";
					
					// Bowel movement, energy, sleep quality and the mood symptom each stop the
					// loop at their own line. Other symptoms append "name - intensity: n", with a
					// newline before every entry after index 0.
					for (int j=0;j < reactions.size();j++ ) {
						ReactionDetail re = (ReactionDetail) reactions.get(j);
						IngestedEntry symptom = symptomRepo.findActiveById(re.symptomId);
						if (symptom != null && symptom.name != null) {

							if (symptom.name.equalsIgnoreCase("Bowel Movement")) {
								eventName = symptom.name;
								str += "Bristol scale: " + re.intensity;
								break;
							}  else if (symptom.name.equalsIgnoreCase("Energy")) {
								eventName = symptom.name;
								str += symptom.name + " level: " + re.intensity;
								break;
							} else if (symptom.name.equalsIgnoreCase("Sleep Quality")) {
								eventName = symptom.name;
								str += "Sleep quality: " + re.intensity;
								break;
							} else if (symptom.uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) {
								// the mood symptom is recognised by its fixed uuid
								str += "Mood (" + re.intensity + ")";
								// The mood name only chooses the icon. The title is still "Mood"
								// because of the contains check below.
								eventName = moodLabel(re.intensity);
								break;
							} else {
								if (j > 0) {
									str += "\n";
								}
								str += symptom.name + " - intensity: " + re.intensity;
							}
						}
					}
					
					holder.contents.setText(str);
					IconResolver resolver = new IconResolver(this.database);
					iconId = resolver.iconForName(eventName);
					holder.icon.setImageResource(iconId);
					// Every mood name, Mood1 to Mood5 or plain Mood, contains "Mood", so all of
					// them are titled just "Mood".
					if (eventName.contains("Mood")) {
						holder.type.setText("Mood");
					} else {
						holder.type.setText(eventName);			
					}
					
					String time;
					if (DateFormat.is24HourFormat(this.context)) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						time = sdf.format(r.date);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
						time = sdf.format(r.date);						
					}
					
					holder.time.setText(time);
					
					// Only plain symptom rows get the symptom selector. Named ones keep the
					// default selector set above.
					if (eventName.equalsIgnoreCase("Symptom")) {
						holder.layout.setBackground(this.context.getResources().getDrawable(R.drawable.symptom_selector_row));				
					}
				}

			// The holder is stored on both new and reused views, replacing a Date tag if one is
			// there.
			convertView.setTag(holder);
		}
		
		
		return convertView;
	}

	/**
	 * Intensities 1, 3, 5, 7 and 9 map to Mood1 to Mood5. Any other value, such as 4, falls back
	 * to "Mood".
	 */
	private String moodLabel(int value) {
		switch	(value) {
		case 1: return "Mood1";
		case 3: return "Mood2";
		case 5: return "Mood3";
		case 7: return "Mood4";
		case 9: return "Mood5";
		};
		return "Mood";
	}
}
