/*
 * Edits the name of one symptom and saves it, inserting a new row in CREATE mode and updating the
 * stored row in any other mode. The Done menu item saves, then hides the keyboard and pops the
 * screen; Cancel pops without saving. Renaming an existing symptom also marks its linked reaction
 * events as unsynced, and every save asks the app to sync.
 */
package app.ui.dialogs;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionEventTypeDao;
import app.diary.ScreenFragment;
import app.model.IngestedEntry;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.Date;
import java.util.UUID;

public class NewSymptomFragment extends ScreenFragment {
  private View rootView;
  private SQLiteDatabase database;
  private ReactionEventTypeDao repository;
  private IngestedEntry symptom;
  private ItemAccessMode screenMode;
  EditText nameEdit;
  private int index;

  /**
   * The index becomes the position of a newly created symptom; the entry object itself is edited
   * in place when saving.
   */
  public static final NewSymptomFragment newInstance(
      IngestedEntry symptom, ItemAccessMode accessMode, int index) {
    NewSymptomFragment fragment = new NewSymptomFragment();
    fragment.symptom = symptom;
    fragment.screenMode = accessMode;
    fragment.index = index;
    return fragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    menu.clear();
    // The screen's own menu replaces whatever items the activity had.
    inflater.inflate(R.menu.menu_o_orgret, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.screen_new_symptom, container, false);
    View layout;
    TextView textView;

    trackScreen("NewSymptomsFragment");
    layout = rootView.findViewById(R.id.header);
    textView = (TextView) layout.findViewById(R.id.text);
    textView.setText("SYMPTOM NAME");
    nameEdit = (EditText) rootView.findViewById(R.id.edittext);
    nameEdit.setText(symptom.name);
    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    MySymptomsActivity activity;
    activity = (MySymptomsActivity) getActivity();
    // Saving runs before the pop, reading the text field into the entry.
    if (item.getItemId() == R.id.menu_o_orgret_done) {
      saveSymptom();
      activity.hideKeyboardAndPop();
      return true;
    } else if (item.getItemId() == R.id.menu_o_orgret_cancel) {
      activity.hideKeyboardAndPop();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    database = DatabaseUpgrader.database;
    repository =
        new ReactionEventTypeDao(database, SessionManager.createSessionStore());
  }

  @Override
  public void onResume() {
    super.onResume();
    nameEdit.requestFocus();
    // The keyboard is shown 200 ms after focus is requested, by a runnable posted on the name
    // field.
    nameEdit.postDelayed(new ShowKeyboardRunnable(this), 200);
  }

  @Override
  public void onStart() {
    java.lang.String name;

    super.onStart();
    name = "Symptom Detail";
    ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(name);
  }

  private void saveSymptom() {
    String sql;

    IngestedEntry previousSymptom;

    // The edited name is copied into the entry in both modes.
    symptom.name = nameEdit.getText().toString();
    if (screenMode == ItemAccessMode.CREATE) {
      // creationTime takes the current session id, and that same value is later matched against
      // reaction.user_id when renaming.
      symptom.creationTime = SessionManager.getInstance().getSession().id;
      symptom.uuid = UUID.randomUUID().toString();
      symptom.isFactory = false;
      symptom.isItem = false;
      symptom.isLocked = false;
      symptom.position = index;
      symptom.isSymptom = true;
      symptom.revision = 0;
      symptom.lastModified = new Date();
      // The returned row id is written back so the entry refers to the inserted row.
      long id = repository.insertInTransaction(symptom);
      symptom.id = id;
    } else {
      // have to make sure all "dependent" reaction events are flagged as unsynced
      previousSymptom = repository.findActiveById(symptom.id);
      repository.updateInTransaction(symptom, true);
      // Only a real rename triggers this: Headache to headache is skipped by the case-insensitive
      // check, while Headache to Migraine is not.
      if (!previousSymptom.name.equalsIgnoreCase(symptom.name)) {
        sql =
            "update reactionevent set lastmodified = " + (new Date().getTime())
                + ", syncstatus = 0 where _id in (select distinct e._id from reaction r, "
                + "reactionevent e where r.reactionevent_id = e._id and r.reactioneventtype_id = "
                + symptom.id + " and r.user_id = " + symptom.creationTime + ")";
        DatabaseUpgrader.database.execSQL(sql);
      }
    }
    // Sync is requested after both inserts and updates.
    MySymptomsApplication.getInstance().requestSync();
  }
}
