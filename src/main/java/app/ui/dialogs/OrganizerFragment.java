/*
 * Shows the organizer screen as one list: a categories header, one row per category except
 * Stressors and Period, an outcomes header and a single Symptoms row. onCreate sets up the
 * category data access object and onCreateView finds the list view. onStart wires the info button
 * and item clicks and then rebuilds the rows, so categories are reloaded every time the screen
 * starts. The item click listener reads categoryRows and categories to map a tapped position back
 * to a category. The remaining interface methods are callbacks this screen ignores.
 */
package app.ui.dialogs;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedCategoryDao;
import app.model.OrderedItem;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;

public class OrganizerFragment extends ScreenFragment implements EventCallbacks,
OnItemSelectedListener, OnSeekBarChangeListener, ItemPickListener {

	private SQLiteDatabase database;
	private IngestedCategoryDao categoryDao;
	
	/**
	 * Rows as shown: index 0 is the header, 1 to n the categories, n+1 the outcomes header and n+2
	 * the Symptoms row.
	 */
	ArrayList categoryRows;
	/**
	 * Category records in query order; row i+1 shows category i.
	 */
	ArrayList categories;
	private View rootView;
	private ListView listView;
	


	public OrganizerFragment() {
	}

	
	private void loadCategories() {
		
		
		// A fresh list on each call, so repeated starts do not append duplicate rows.
		categoryRows = new ArrayList();
		
		IconResolver iconResolver = new IconResolver(database);
		
		ConstantText headerRow = new ConstantText("CATEGORIES");
		categoryRows.add(headerRow);
		
		categories = categoryDao.queryCategories("name !=\"Stressors\" AND name !=\"Period\"");
		for(int i=0; i<categories.size(); i++) {
			OrderedItem category = (OrderedItem)categories.get(i);
			int icon = iconResolver.iconForName(category.label);
			// The row id is the category's index as a string, which the click listener parses back
			// to look the category up.
			IconTextRow row = new IconTextRow("" + i, 
					icon, 
					category.label, 
					null, false, true, -1);
			categoryRows.add(row);
		}
		
		// Show symptoms
		ConstantText symptomsHeaderRow = new ConstantText("OUTCOMES");
		categoryRows.add(symptomsHeaderRow);
		
		// Warning symptom icon
		int icon = iconResolver.iconForName("warning");
		
		
		
		// Id -1 matches no category index; the click listener finds this row by its position
		// instead.
		IconTextRow symptomsRow = new IconTextRow("-1", icon, "Symptoms",
				null, false, true, -1);
		categoryRows.add(symptomsRow);
		
		int indexes[] = new int[1];
		indexes[0] = categories.size();
		RowAdapter2 adapter = new RowAdapter2(getActivity(), this, categoryRows, indexes);
		
		listView.setAdapter(adapter);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		ImageView userGuideButton = (ImageView)rootView.findViewById(R.id.infoButton);
		userGuideButton.setOnClickListener(new UserGuideClickListener(this));
		
		listView.setOnItemClickListener(new OrganizerItemClickListener(this));
		
		// Loading comes last because it needs listView from onCreateView and categoryDao from
		// onCreate, both set earlier in the lifecycle.
		this.loadCategories();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		database = DatabaseUpgrader.database;
		categoryDao = new IngestedCategoryDao(database);		
	}
	

	@Override
	public void updateField(String field, String value) { }

	@Override
	public void selectBrand(String name) { }
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		// Hides the up arrow and sets the Organizer title each time the screen resumes.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false); 
		((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Organizer");
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items that other screens added, leaving this screen with no menu items.
        menu.clear();
    }


	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.screen_organizer, container, false);
		
		trackScreen("OrganizerFragment");
		
		listView = (ListView)rootView.findViewById(R.id.so_list);
		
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


	/**
	 * Both checks always return false on this screen.
	 */
	@Override
	public boolean isDuplicate(String name) { 
		return false;
	}


	@Override
	public boolean hasValue(String name) { 
		return false;
	}


	@Override
	public void onValue(Object object, String name) {
		
	}


	@Override
	public void triggerAction(DialogAction action) {
	}
	
}
