/*
 * Lets the user reorder, add and delete symptoms in a drag-and-drop list. refreshList loads the
 * current user's live symptoms in stored position order into rows and hands that list to both the
 * adapter and the list view. It runs from onCreateView, onStart and onResume, so the list reflects
 * database changes whenever the screen returns. The Done menu item calls saveOrder, which writes
 * back each symptom whose position or deleted flag differs from the stored record and then
 * requests a sync. selectBrand and confirmDeleteSymptom each show a yes/no delete dialog, and
 * deleteSymptom soft-deletes a symptom by id.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionEventTypeDao;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.dragdrop.DragListAdapter;
import com.teldanex.mysymptomsbase.dragdrop.DynamicListView;
import com.teldanex.mysymptomsbase.rows.EditTextWithDeleteRow;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;
import java.util.Date;

public class SymptomOrganizerFragment extends ScreenFragment implements EventCallbacks,
OnSeekBarChangeListener, OnItemSelectedListener {

	private SQLiteDatabase database;
	private ReactionEventTypeDao symptomDao;
	
	/**
	 * Rows in display order, one per loaded symptom; saveOrder takes each symptom's new position
	 * from its index in this list.
	 */
	ArrayList rows;
	private ArrayList symptoms;
	private View rootView;
	private ListView lv;
	/**
	 * Number of symptoms at the last load; addSymptom places a new symptom after them.
	 */
	private int symptomCount;
	

	public SymptomOrganizerFragment() {
	}

	
	/**
	 * Opens the create screen for a blank symptom entry placed after the current last symptom, so
	 * with 5 symptoms the new one gets position 6.
	 */
	private void addSymptom() {
		
		// Requires an active session, because getSession() is dereferenced here without a null
		// check.
		long userId = SessionManager.getInstance().getSession().id;
		IngestedEntry newItem = new IngestedEntry();
		newItem.name = "";
		newItem.position = symptomCount + 1;
		newItem.isSymptom = true;
		newItem.revision = 0;
		newItem.creationTime = userId;
		
		MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		// The new symptom is not saved here; it goes to the create screen along with its intended
		// position.
		activity.pushFragmentAnimated(NewSymptomFragment.newInstance(newItem, ItemAccessMode.CREATE, newItem.position), true);
		
	}


	private void loadSymptoms() {
		
		IconResolver iconResolver = new IconResolver(database);
		int dragHandleId = iconResolver.iconForName("dragicon");
		
		// Without a session nothing is loaded, and rows and symptomCount keep their previous
		// values.
		if(SessionManager.getInstance().getSession() != null) {
			long userId = SessionManager.getInstance().getSession().id;
			// Selects only this user's live symptoms (not archived, not deleted, flagged as
			// symptoms) sorted by position.
			String where = "user_id=" + userId + " AND isarchived=0 AND issymptom=1 AND deleted=0 ORDER BY position";
			symptoms = symptomDao.findWhere(where);
			symptomCount = symptoms.size();
			int i = 0;
			rows = new ArrayList();
			for(Object symptom : symptoms) {
				// Each row carries the drag handle icon, the symptom's name, the symptom record,
				// its id as a string and its list index.
				EditTextWithDeleteRow row = new EditTextWithDeleteRow(dragHandleId, ((IngestedEntry)symptom).name, 
						(IngestedEntry)symptom, "" + ((IngestedEntry)symptom).id, i);
				rows.add(row);
				i++;
			}
		}
	}
	
	
	private void refreshList() {
		
		ArrayList rows2 = new ArrayList();

		// Reloads from the database, replacing rows with a new list before the adapter is built.
		loadSymptoms();
		
		DragListAdapter adapter = new DragListAdapter(this.getActivity(), R.layout.row_text_with_delete, 
				rows, this);
		
		lv = (DynamicListView)rootView.findViewById(R.id.ss_list);
		((DynamicListView)lv).setItemList(rows);
		
		// The same rows list goes to both the drag list view and the adapter.
		lv.setAdapter(adapter);
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Symptoms");
		
		refreshList();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		refreshList();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		database = DatabaseUpgrader.database;
		symptomDao = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
	}
	

	@Override
	public void updateField(String field, String value) { }

	@Override
	public void selectBrand(String name) {
		
		// name must be a symptom id in decimal within int range; anything else makes parseInt
		// throw NumberFormatException.
		long symptomId = Integer.parseInt(name);
		IngestedEntry symptom = symptomDao.findActiveById(symptomId);
		String symptomName = "";
		// If no active symptom has this id, the dialog still shows, but without a name.
		if(symptom != null) {
			symptomName = symptom.name;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Delete Symptom");
		builder.setMessage("This will delete all occurances of the symptom " + 
				symptomName + ".\n\nAre you sure you want to delete this symptom?")
		.setCancelable(false)
		.setPositiveButton("Yes", new ConfirmDeleteListener(this, symptomId))
		.setNegativeButton("No", new IssueCancelListener(this));
		AlertDialog confirm = builder.create();
		confirm.show();
	}
	
	
	public void saveOrder() {
		
		IngestedEntry _symptom;
		int i = 0;
		Date modifiedDate;
		boolean changed;
		boolean changedDeleted;
		BaseRecord session = SessionManager.getInstance().getSession();
		
		// Positions are 1-based, so the row at index 0 gets position 1. Example: a symptom dragged
		// to index 2 whose stored position is 5 is rewritten with position 3.
		for(i = 0; i < rows.size(); i++) {
			
			_symptom = (IngestedEntry)((EditTextWithDeleteRow)rows.get(i)).item;
			
			// Get inflight symptom to compare with udpated values
			IngestedEntry inflightSymptom = symptomDao.findActiveById(_symptom.id);
			changedDeleted = false;
			// Compares against the stored record, so only rows whose deleted flag or position
			// actually changed are written.
			if(inflightSymptom.deleted != _symptom.deleted) {
				changedDeleted = true;
			}
			
			// A changed deleted flag or position both rewrite the record
			changed = changedDeleted;
			if(inflightSymptom.position != (i + 1)) {
				changed = true;
			}
			
			if(changed) { 
				// Each written record gets revision 0, its new 1-based position and the current
				// time as lastModified.
				_symptom.revision = 0;
				_symptom.position = i + 1;
				_symptom.lastModified = new Date();
				
				symptomDao.updateInTransaction(_symptom, true);
			}
			
			// Update any reactions involving this symptom to trigger a sync
			if(changedDeleted) {
				modifiedDate = new Date();
				// Touches every reaction event of the current user that has a reaction to this
				// symptom, setting lastmodified to the current time in milliseconds and syncstatus
				// to 0.
				String sql = "update reactionevent set lastmodified = " + modifiedDate.getTime() + 
						", syncstatus = 0 where _id in (select distinct e._id from reaction r, reactionevent e" + 
						" where r.reactionevent_id = e._id" + 
						" and r.reactioneventtype_id = " + _symptom.id + 
						" and r.user_id = " + session.id + 
						")";
				DatabaseUpgrader.database.execSQL(sql);
			}
		}
		
		// Makes a single sync request after the whole loop, even when no row changed.
		MySymptomsApplication.getInstance().requestSync();
		return;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		
		// Add opens the create screen without saving the current order.
		if(item.getItemId() == R.id.menu_o_orgsymptoms_add) {
			addSymptom();
			return true;
		}
		
		if(item.getItemId() == R.id.menu_o_orgsymptoms_done) {
			// Done writes the order back before the screen is popped.
			saveOrder();
			activity.hideKeyboardAndPop();
			return true;
		}
		
        return super.onOptionsItemSelected(item);
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears other screens' items before adding this screen's own menu, which holds the add
        // and done actions.
        menu.clear();
        inflater.inflate(R.menu.menu_o_orgsymptoms, menu);
    }


	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.screen_manage_symptoms_dynamic, container, false);
		
		trackScreen("OrganizeSymptomsFragment");
		
		TextView pageTitle = (TextView)rootView.findViewById(R.id.ss_title);
		pageTitle.setText("SYMPTOM ORGANIZER");
		
		lv = (DynamicListView)rootView.findViewById(R.id.ss_list);
		lv.setOnItemClickListener(new SymptomItemClickListener(this));
		
		this.refreshList();
		
		
		return rootView;
	}
	
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) { }

	@Override
	public void onNothingSelected(AdapterView arg0) { }

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) { }

	@Override
	public void onStartTrackingTouch(SeekBar arg0) { }

	@Override
	public void onStopTrackingTouch(SeekBar arg0) { }

	@Override
	public void selectIndex(int position) { }
	
	@Override
	public void selectValue(String value) { }


	@Override
	public boolean isDuplicate(String name) { 
		// Both checks always return false on this screen.
		return false;
	}


	@Override
	public boolean hasValue(String name) { 
		return false;
	}

	
	/**
	 * Second confirmation before the delete, with its own yes/no listeners; the Yes listener is
	 * given the symptom id.
	 */
	void confirmDeleteSymptom(long symptomId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Confirm Delete Symptom");
		builder.setMessage("This operation is irreversible.\n\nAre you sure?")
		.setCancelable(false)
		.setPositiveButton("Yes", new ConfirmActionListener(this, symptomId))
		.setNegativeButton("No", new DuplicateCancelListener(this));
		AlertDialog confirm = builder.create();
		confirm.show();
		
		return;
	}
	
	
	/**
	 * Soft delete: the record stays but is flagged deleted and isFactory with revision 0, and the
	 * list is rebuilt, so the row disappears because loading skips deleted symptoms. If no active
	 * symptom has the id, the record is left alone, but the list still reloads.
	 */
	void deleteSymptom(long symptomId) {
		IngestedEntry symptom = symptomDao.findActiveById(symptomId);
		if(symptom != null) {
			symptom.deleted = true;
			symptom.isFactory = true;
			symptom.revision = 0;
			symptomDao.updateInTransaction(symptom, true);
		}
		refreshList();
	}
	

	@Override
	public void triggerAction(DialogAction action) {
	}
	
}
