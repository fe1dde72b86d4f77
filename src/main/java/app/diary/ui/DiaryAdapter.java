/*
 * Fills a diary list with cards for two kinds of entry, TrackedEvent and Reaction, looking up each
 * card's details in the database while the row is drawn. The constructor builds several DAOs that
 * share one session store and reads the user's alphabetical-sort preference. getView then queries
 * those DAOs for each row to set the icon, the upper-cased type label, multi-line contents and the
 * time. Row views are recycled through a DiaryRowHolder kept in the view's tag.
 */
package app.diary.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions double as item ids, and every row uses one view type, so all rows share the same card
 * layout.
 */
public class DiaryAdapter extends BaseAdapter {
    /**
     * Result of the latest detail query in getView; it is overwritten for every event row drawn.
     */
    private ArrayList cachedEvents;
    /**
     * Whether item names on an event card are sorted alphabetically; true unless the user's
     * settings say otherwise.
     */
    private boolean azSort = true;
    private SQLiteDatabase database;
    private LayoutInflater inflater;
    /**
     * Mixed list of TrackedEvent and Reaction objects; getView fills content only for these two
     * types, and any other object gets no content set.
     */
    private ArrayList entries;
    private Context context;
    private IngestedStore ingestedItems;
    private EventTypeStore eventTypeStore;
    private ReactionDao reactionSymptomStore;
    private ReactionEventTypeDao symptomStore;
    private IngestedDetailDao ingestedStore;

    public DiaryAdapter(SQLiteDatabase db, Context context, ArrayList entries, Date currentDate) {
        this.database = db;
        this.context = context;
        this.entries = entries;
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.getTime();
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // The same session store instance is given to all four DAOs that take one.
        IngestedRef session = SessionManager.createSessionStore();
        this.ingestedItems = new IngestedStore(db, session);
        this.eventTypeStore = new EventTypeStore(db);
        this.ingestedStore = new IngestedDetailDao(db, session);
        this.reactionSymptomStore = new ReactionDao(db, session);
        this.symptomStore = new ReactionEventTypeDao(db, session);
        UserSettings settings = SessionManager.getInstance().getSession();
        try {
            JSONObject json = new JSONObject(settings.userAttribs);
            // azDiarySort is optional: a missing key keeps the default of true.
            if (json.has("azDiarySort")) {
                this.azSort = json.getBoolean("azDiarySort");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return this.entries.size();
    }

    public Object getItem(int position) {
        return this.entries.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions in the list, not database ids.
        return (long) position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        DiaryRowHolder holder;
        // Fresh rows inflate without a parent and set their typefaces once; recycled rows reuse
        // the holder from the tag, which keeps those typefaces.
        if (convertView == null) {
            holder = new DiaryRowHolder(this);
            view = this.inflater.inflate(R.layout.row_diary_card, null);
            holder.icon = (ImageView) view.findViewById(R.id.event_icon);
            holder.type = (TextView) view.findViewById(R.id.event_type);
            holder.contents = (TextView) view.findViewById(R.id.event_contents);
            holder.time = (TextView) view.findViewById(R.id.event_time);
            holder.layout = view.findViewById(R.id.event_layout);
            holder.type.setTypeface(MySymptomsActivity.robotoRegular, 0);
            // Style 0 is normal and 1 is bold, so the contents show as bold light text.
            holder.contents.setTypeface(MySymptomsActivity.robotoLight, 1);
            holder.time.setTypeface(MySymptomsActivity.robotoRegular, 0);
        } else {
            holder = (DiaryRowHolder) convertView.getTag();
            view = convertView;
        }
        boolean isEvent = this.entries.get(position) instanceof TrackedEvent;
        String contentText = "";
        // Label and icon name for reactions whose symptoms match none of the special cases below.
        String resolvedName = "Symptom";
        ReactionDetail detail = null;
        int iconRes;
        if (isEvent) {
            TrackedEvent event = (TrackedEvent) entries.get(position);
            // The event's type name chooses the icon, the header text and which detail query runs
            // below.
            EventType eventType = this.eventTypeStore.findTypeById(event.typeId);
            iconRes = new IconResolver(this.database).iconForName(eventType.name);
            holder.icon.setImageResource(iconRes);
            holder.type.setText(eventType.name.toUpperCase());
            String query;
            // Stress and Period cards show only the first matching detail's intensity, such as
            // "Stress (3)"; with no match the contents stay empty apart from notes.
            if (eventType.name.equalsIgnoreCase("Stress")) {
                query = "ingestedevent_id = " + event.id + " AND ingesteduuid='-1'";
                cachedEvents = this.ingestedStore.queryDetails(query);
                IngestedDetail stressDetail = (IngestedDetail) (cachedEvents.size() > 0 ? cachedEvents.get(0) : null);
                if (stressDetail != null) {
                    contentText = eventType.name + " (" + stressDetail.intensity + ")";
                }
            } else if (eventType.name.equalsIgnoreCase("Period")) {
                query = "ingestedevent_id = " + event.id + " AND ingesteduuid='ff09015d-0ea0-4345-99b9-5010fd326900'";
                cachedEvents = this.ingestedStore.queryDetails(query);
                IngestedDetail periodDetail = (IngestedDetail) (cachedEvents.size() > 0 ? cachedEvents.get(0) : null);
                if (periodDetail != null) {
                    contentText = eventType.name + " (" + periodDetail.intensity + ")";
                }
            } else {
                // Other events list the names of all stored items attached to the event.
                query = "ingestedevent_id = " + event.id;
                cachedEvents = this.ingestedStore.queryDetails(query);
                ArrayList itemNames = new ArrayList();
                IngestedDetail lastDetail = null;
                for (int i = 0; i < cachedEvents.size(); i++) {
                    IngestedDetail d = (IngestedDetail) cachedEvents.get(i);
                    // A detail whose uuid matches no stored item is not listed; the last such
                    // detail is kept for the Exercise intensity line.
                    IngestedItem item = this.ingestedItems.findByUuid(d.ingestedUuid);
                    if (item != null) {
                        itemNames.add(item.name);
                    } else {
                        lastDetail = d;
                    }
                }
                // String order is case-sensitive, so [Rice, apple] becomes Rice above apple; with
                // sorting off the query order stands.
                if (azSort) {
                    Collections.sort(itemNames);
                }
                // pos flags the first name so newlines go only between names: [Apple, Rice]
                // becomes "Apple\nRice".
                int pos = 1;
                for (Object o : itemNames) {
                    String name = (String) o;
                    if (pos != 0) {
                        pos = 0;
                    } else {
                        contentText += "\n";
                    }
                    contentText += name;
                }
                // Exercise adds an intensity line only when an unmatched detail exists and its
                // intensity is above zero.
                if (eventType.name.equalsIgnoreCase("Exercise") && lastDetail != null && lastDetail.intensity > 0) {
                    contentText += "\nIntensity (" + lastDetail.intensity + ")";
                }
            }
            // Notes always come last, after a newline.
            if (event.notes != null && event.notes.length() > 0) {
                contentText += "\nNOTES: " + event.notes;
            }
            holder.contents.setText(contentText);
            // Time follows the device's 12/24-hour setting: 14:05 shows as 14:05, or as 02:05 PM
            // in an English locale.
            String timePattern = DateFormat.is24HourFormat(this.context) ? "HH:mm" : "hh:mm a";
            holder.time.setText(new SimpleDateFormat(timePattern).format(event.date));
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                holder.layout.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.selector_row));
            } else {
                holder.layout.setBackground(this.context.getResources().getDrawable(R.drawable.selector_row));
            }
        } else if (this.entries.get(position) instanceof Reaction) {
            Reaction reaction = (Reaction) this.entries.get(position);
            // Reaction details are fetched by the reaction's id, and each names a symptom looked
            // up below.
            String reactWhere = "reactionevent_id=" + reaction.id;
            ArrayList reactions = this.reactionSymptomStore.queryReactions(reactWhere);
            IngestedEntry detailEntry = null;
            // The loop stops at the first detail whose symptom is Bowel Movement, Energy, Sleep
            // Quality or the uuid checked on the Mood branch, giving a one-line card; other
            // symptoms add one line each, and null or unnamed entries are skipped.
            for (int i = 0; i < reactions.size(); i++) {
                // detail is left at the last detail visited, and the time shift below uses it.
                detail = (ReactionDetail) reactions.get(i);
                detailEntry = this.symptomStore.findActiveById(detail.symptomId);
                if (detailEntry != null && detailEntry.name != null) {
                    if (detailEntry.name.equalsIgnoreCase("Bowel Movement")) {
                        contentText += "Bristol scale (" + detail.intensity + ")";
                        resolvedName = detailEntry.name;
                        break;
                    } else if (detailEntry.name.equalsIgnoreCase("Energy")) {
                        resolvedName = detailEntry.name;
                        contentText += detailEntry.name + " level (" + detail.intensity + ")";
                        break;
                    } else if (detailEntry.name.equalsIgnoreCase("Sleep Quality")) {
                        resolvedName = detailEntry.name;
                        // valid true is shown as the start of sleep and false as its end.
                        if (reaction.valid.booleanValue()) {
                            contentText += "Start Sleep (Quality: " + detail.intensity + ")";
                        } else {
                            contentText += "End Sleep (Quality: " + detail.intensity + ")";
                        }
                        break;
                    } else if (detailEntry.uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) {
                        // The Mood label comes from the intensity, so 5 gives Mood3, which also
                        // picks the icon.
                        resolvedName = moodName(detail.intensity);
                        contentText += "Mood (" + detail.intensity + ")";
                        break;
                    } else {
                        // A newline goes before each detail after index 0, so Headache (4) and
                        // Nausea (2) show on two lines.
                        if (i > 0) {
                            contentText += "\n";
                        }
                        contentText += detailEntry.name + " (" + detail.intensity + ")";
                    }
                }
            }
            if (reaction.notes != null && reaction.notes.length() > 0) {
                contentText += "\nNOTES: " + reaction.notes;
            }
            holder.contents.setText(contentText);
            iconRes = new IconResolver(this.database).iconForName(resolvedName);
            holder.icon.setImageResource(iconRes);
            // Any Mood variant such as Mood3 is labelled MOOD, while the icon keeps the specific
            // name.
            String typeLabel = resolvedName.contains("Mood") ? "Mood" : resolvedName;
            holder.type.setText(typeLabel.toUpperCase());
            SimpleDateFormat formatter;
            if (DateFormat.is24HourFormat(this.context)) {
                formatter = new SimpleDateFormat("HH:mm");
            } else {
                formatter = new SimpleDateFormat("hh:mm a");
            }
            String timeText = formatter.format(reaction.date);
            // For a reaction with valid false, the shown time moves on by the last detail's
            // eventId in minutes: 08:00 with eventId 30 shows 08:30.
            if (detail != null && !reaction.valid.booleanValue()) {
                timeText = formatter.format(new Date(reaction.date.getTime() + detail.eventId * 60000L));
            }
            holder.time.setText(timeText);
            if (Build.VERSION.SDK_INT < 16) {
                if (typeLabel.equalsIgnoreCase("Symptom")) {
                    holder.layout.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.selector_row));
                } else {
                    holder.layout.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.selector_row));
                }
            } else if (typeLabel.equalsIgnoreCase("Symptom")) {
                holder.layout.setBackground(this.context.getResources().getDrawable(R.drawable.selector_row));
            } else {
                holder.layout.setBackground(this.context.getResources().getDrawable(R.drawable.selector_row));
            }
        }
        // The holder is tagged again on every call, which covers newly inflated rows.
        view.setTag(holder);
        return view;
    }

    // Maps a mood intensity to the icon name used for that mood level
    private String moodName(int intensity) {
        // Only odd intensities from 1 to 9 map to their own level; 7 gives Mood4, while 2 or 10
        // fall back to Mood.
        switch (intensity) {
            case 1:
                return "Mood1";
            case 3:
                return "Mood2";
            case 5:
                return "Mood3";
            case 7:
                return "Mood4";
            case 9:
                return "Mood5";
            default:
                return "Mood";
        }
    }
}
