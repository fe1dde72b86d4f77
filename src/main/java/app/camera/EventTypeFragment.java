/*
 * Screen listing the kinds of entry a user can add for one diary date: event types from the
 * database, then fixed rows for Mood and four outcomes. onCreate reads the diary date and opens
 * the event type store. onCreateView loads the types and attaches EventTypeItemClickListener.
 * onStart builds the rows each time the screen starts. The click listener maps list positions with
 * the row order built here, so the two must change together. Most interface callbacks are left
 * empty.
 */
package app.camera;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.db.DatabaseUpgrader;
import app.model.IngestedRef;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;
import java.util.Date;

public class EventTypeFragment extends ScreenFragment implements EventCallbacks, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ItemPickListener
{

   /**
    * Rows in order are the EVENTS header, one row per type, Mood, the OUTCOMES header, then
    * Symptoms, Bowel Movement, Energy and Sleep Quality. With three types, positions are 0 header,
    * 1 to 3 types, 4 Mood, 5 OUTCOMES and 6 to 9 outcomes.
    */
   private void populateList()
   {
      ArrayList rows = new ArrayList();
      
      rows.add(new ConstantText("EVENTS"));

      IconResolver isr = new IconResolver(database);

      for (app.model.EventType spinEl : (ArrayList<app.model.EventType>) items)
      {
         int idx = isr.iconForName(spinEl.name);
         // Type rows carry their EventType as row data, which the click listener reads back; the
         // fixed rows carry null.
         IconTextRow textRow = new IconTextRow("-1", idx, spinEl.name, spinEl, false, true, -1);
         rows.add(textRow);
      }

      int idx = isr.iconForName("Mood");

      rows.add(new IconTextRow("-1", idx, "Mood", null, false, true, -1));

      rows.add(new ConstantText("OUTCOMES"));
      
      idx = isr.iconForName("Symptoms");

      rows.add(new IconTextRow("-1", idx, "Symptoms", null, false, true, -1));      

      idx = isr.iconForName("Bowel Movement");

      rows.add(new IconTextRow("-1", idx, "Bowel Movement", null, false, true, -1));      
      
      // The Energy and Sleep Quality rows look up icons under names that differ from their labels.
      idx = isr.iconForName("battery");

      rows.add(new IconTextRow("-1", idx, "Energy", null, false, true, -1));      

      idx = isr.iconForName("sleep");
      
      rows.add(new IconTextRow("-1", idx, "Sleep Quality", null, false, true, -1));      
      
 
      final TextView textView = new TextView(getActivity());
      // Converts 15 density-independent pixels to pixels; at density 2.0 the spacer is 30 px tall.
      int padding = (int) (15 * getResources().getDisplayMetrics().density);
      textView.setHeight(padding);
      textView.setOnClickListener(null);
      // Footer is added only the first time the list is filled, so there is a single spacer.
      if (listView.getFooterViewsCount() == 0)
      {
         listView.addFooterView(textView);
      }
      
      // Passes the type-row count together with 4, which equals the number of outcome rows added
      // above.
      int[] summed = {items.size(), 4};
      final RowAdapter2 adapter = new RowAdapter2(getActivity(), this, rows, summed);
      // A new adapter is set on every start, so the previous rows are replaced and the list is
      // rebuilt from items.
      listView.setAdapter(adapter);
   }

   
   @Override
   public void onResume()
   {
      super.onResume();
      ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("New event");
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      // Filling the list here runs after onCreateView has loaded items and found listView, and
      // repeats on every start.
      populateList();
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar)
   {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar)
   {
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Enabling the options menu makes onCreateOptionsMenu run, where the menu is cleared so this
      // screen shows no actions.
      this.setHasOptionsMenu(true);
      database = DatabaseUpgrader.database;
      // Requires arguments from newInstance; without them getArguments returns null and this line
      // throws.
      diaryDate = new Date(this.getArguments().getLong("DIARY_DATE"));
      IngestedRef ra = SessionManager.createSessionStore();
      // onCreateView reads types through this store, so it must exist before the view is created,
      // as the fragment lifecycle ensures.
      eventRepository = new EventTypeStore(database);
      IngestedEventStore es = new IngestedEventStore(database, ra);      

   }

   @Override
   public boolean hasValue(String postureDate)
   {
      return false;
   }

   @Override
   public void onValue(Object details, String visits)
   {
   }

   @Override
   public boolean isDuplicate(String eventType)
   {
      return false;
   }

   /**
    * The date travels as epoch milliseconds under DIARY_DATE, which onCreate turns back into a
    * Date.
    */
   public static final EventTypeFragment newInstance(Date diaryDate)
   {
      Bundle args = new Bundle(1);
      args.putLong("DIARY_DATE", diaryDate.getTime());
      EventTypeFragment f = new EventTypeFragment();
      f.setArguments(args);
      return f;
   }

   @Override
   public void updateField(String field, String val)
   {
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      // Clearing removes any items already in the menu, leaving this screen with no menu actions.
      menu.clear();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.screen_event_type, container, false);

      trackScreen("EventTypeFragment");
      // Loaded before onStart builds the list; each element is later cast to EventType.
      items = eventRepository.queryTypesByPosition("");
      listView = (ListView) view.findViewById(R.id.etv_list);
      listView.setOnItemClickListener(new EventTypeItemClickListener(this));
      return view;
   }

   /**
    * Left open so the click listener can overwrite it with the diary day at the current time of
    * day.
    */
   public Date diaryDate;

   ListView listView;
   /**
    * Holds EventType objects; its size is used both here and in the click listener to find where
    * the fixed rows start.
    */
   ArrayList items;
   private EventTypeStore eventRepository;
   private SQLiteDatabase database;

   @Override
   public void selectBrand(String brand)
   {
   }

   @Override
   public void triggerAction(DialogAction action)
   {
   }

   @Override
   public void selectIndex(int idx)
   {
   }

   @Override
   public void selectValue(String val)
   {
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   {
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent)
   {
   }
}
