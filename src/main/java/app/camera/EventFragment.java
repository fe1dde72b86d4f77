/*
 * Shows one diary event as a scrolling column of rows: event type, start time, contained items
 * with quantities, intensity and duration for some types, notes and photos. It then writes the
 * edits back to the database. newInstance sets the event, the mode and an item list. onCreate
 * builds the DAOs over the shared database. onCreateView loads the item details and decrypted
 * photos, then calls buildRows to render them. Dialog, picker and row callbacks change the
 * in-memory event, ingestedList, intensity or durationMinutes, and most of them call buildRows
 * again. Done calls saveEvent, which updates a VIEW event by diffing originalList against
 * ingestedList or inserts a CREATE/COPY event, and then requests a sync.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.account.Resettable;
import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.FavouriteDao;
import app.db.dao.ImageToEventDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.diary.ScreenFragment;
import app.diary.analysis.ParentChildSyncTask;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemChangeListener;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;
import app.model.EventType;
import app.model.FoodItem;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.Measurement;
import app.model.RankedEntry;
import app.model.TrackedEvent;
import app.ui.dialogs.EditMode;
import app.ui.dialogs.ItemDetailFragment;
import app.ui.dialogs.ItemSelectionListener;
import app.ui.dialogs.RefreshCallback;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.EventItemRow;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.ListHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.rows.SymptomRow;
import com.teldanex.mysymptomsbase.rows.TitledEntry;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;
import com.teldanex.mysymptomsbase.uihelper.ItemListHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements many listener interfaces so that rows, dialogs and pushed child screens call back
 * into this one instance. Each callback edits the fields below, and the rows are then rebuilt from
 * them.
 */
public class EventFragment extends ScreenFragment implements EventCallbacks, 
SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ItemPickListener, DatePickerDialog.OnDateSetListener,
TimePickerDialog.OnTimeSetListener, Resettable, ItemSelectionListener, RefreshCallback,
StringCallback, ItemChangeListener, FloatValueListener {
	
	/**
	 * The event being shown. Its date, typeId and notes are edited in place and only written by
	 * saveEvent or discardEvent.
	 */
	TrackedEvent event;
	EventType eventType;
	/**
	 * VIEW edits a stored event. CREATE and COPY insert a new one on save. A date or time change
	 * turns COPY into CREATE.
	 */
	private EventMode mode;

	private IngestedEventStore eventDao;
	private EventTypeStore eventTypeDao;
	private IngestedDetailDao ingestedItemDao;
	private FavouriteDao itemCountDao;
	private ImageToEventDao photoDao;
	private RowAdapter rowAdapter;
	private SQLiteDatabase database;
	private View rootView;

	ArrayList rows;

	private View.OnClickListener rowClickListener;
	/**
	 * The details as they were when the screen opened. saveEvent compares its uuids with
	 * ingestedList to find removals and additions.
	 */
	private ArrayList originalList;
	private ItemListHelper ingestedHelper;
	/**
	 * Decoded bitmaps, one per entry of photoList at the same index, with null where decoding
	 * failed, so that selectedIndex addresses both lists.
	 */
	private ArrayList photos;

	IngestedStore ingestedDao;
	private ScrollView scrollView;
	private MaterialTimeDateRow startTimeRow;
	private ArrayList photoList;
	/**
	 * File names of photos added before the event has a database id. saveEvent stores them once
	 * the insert returns that id.
	 */
	private ArrayList pendingPhotos = new ArrayList();
	/**
	 * Number of item rows built by the last buildRows. It sizes the item group passed to
	 * RowAdapter.
	 */
	int ingestedCount;
	private boolean busy;
	private ServingSizeDao servingSizeDao;
	private ParentChildSyncTask iconLoader;
	private RelativeLayout obscureView;
	ArrayList ingestedList;
	/**
	 * Position of the current type in the type list. onItemSelected compares against it so it
	 * rebuilds only on a real change.
	 */
	private int selectedPosition = 0;
	private Uri photoUri;
	/**
	 * Tells onTimeSet whether the picked time is the start time or the duration.
	 */
	boolean isTimeStart = true;
	/**
	 * The photo slot the user last tapped. It is reused by addPhotoRecord, showPhoto and
	 * deletePhotoFile.
	 */
	private int selectedIndex = 0;
	/**
	 * onCreateView can run more than once for the same instance. This flag keeps intensity and
	 * duration from being re-read, and keeps the event-level detail from being added twice.
	 */
	private boolean firstLoad = true;
	/**
	 * Event-level values kept on the detail whose uuid is null, "null" or "-1". saveEvent copies
	 * them back onto that detail.
	 */
	private int intensity = 0;
	int durationMinutes =0;

	public EventFragment() {
	}

	/**
	 * Linear search of ingestedList, ignoring case. It returns the first match or null.
	 */
	private IngestedDetail findIngestedByName(String uuid) {
		Iterator iter = ingestedList.iterator();
		while (iter.hasNext()) {
			IngestedDetail in = (IngestedDetail) iter.next();
            if (in.ingestedUuid.equalsIgnoreCase(uuid)) {
				return in;
			}
		}
		return null;
	}

	/**
	 * In VIEW mode the photo is recorded at once against the existing event id. Otherwise the name
	 * is queued in pendingPhotos, because the event has no id until saveEvent inserts it.
	 */
	private void addPhotoRecord(String fileName) {
		if (mode != EventMode.VIEW) {
			pendingPhotos.add(fileName);
			return;
		}
		Date d = new Date();
		// Stores selectedIndex, the slot that was tapped, and the current time with the image
		// name.
		Measurement image = new Measurement(-1, selectedIndex, d.getTime(), fileName, event.id, -1);
		photoDao.insertImageToEvent(image);
	}

	/**
	 * Writes the screen's state to the database according to mode, then requests a sync in every
	 * mode.
	 */
	private void saveEvent() {

		if (mode == EventMode.VIEW) {

			// Resetting revision and stamping lastModified goes with every event write in this
			// class.
			event.revision = 0;
			event.lastModified = new Date();
			
			eventDao.updateInTransaction(event);
			// now update ingested list

			// step 1 remove what user deleted

			HashSet originalSet = toUuidSet(originalList);
			// removeAll below changes originalSet, so this copy keeps the untouched original set
			// for the second difference.
			HashSet origClone = (HashSet) originalSet.clone();

			HashSet newSet = toUuidSet(ingestedList);

			// originalSet now holds the removed uuids and newSet the added ones. For example,
			// original {A,B} and current {B,C} delete A and insert C, while B is left to step 3.
			originalSet.removeAll(newSet);

			// step 2 add what user added
			newSet.removeAll(origClone);

			for (Iterator it = originalSet.iterator(); it.hasNext();) {
				String uuid = (String) it.next();
				// Only the first stored detail for this event and uuid is deleted.
				String where = "ingestedevent_id=" + event.id + " AND ingesteduuid='" + uuid + "'";
				ArrayList list = ingestedItemDao.queryDetails(where);

				// A removed item lowers its count only if a stored detail was actually found and
				// deleted.
				if (list.size() > 0) {
					IngestedDetail in = (IngestedDetail) list.get(0);
					in.ingestedEventId = event.id;
					ingestedItemDao.deleteDetailWithTransaction(in.recordId);
					IngestedItem a = ingestedDao.findByUuid(uuid);
					if (a != null) {
						updateCount(a, false);
					}
				}

			}

			// Added details get the event id and are inserted. Their item's count is raised and
			// propagateOnce is run for it.
			for (Iterator it = newSet.iterator(); it.hasNext();) {
				String uuid = (String) it.next();
				IngestedDetail in = findByUuid(uuid, ingestedList);
				if (in != null) {
					in.ingestedEventId = event.id;
					ingestedItemDao.insertDetailWithTransaction(in);
					IngestedItem a = ingestedDao.findByUuid(uuid);
					if (a != null) {
						updateCount(a, true);
						iconLoader.propagateOnce(a, a.uuid, 0, 0, 0);
					}
				}
			}

			// step 3 updated the list itself
			for (Iterator i = ingestedList.iterator(); i.hasNext();) {
				// Step 3 rewrites every current detail, including the ones just inserted. The
				// event-level detail (uuid null, "null" or "-1") first receives the screen's
				// intensity and duration.
				IngestedDetail in = (IngestedDetail) i.next();
				String ingestedUuid = in.ingestedUuid;
				if (ingestedUuid == null || ingestedUuid.equalsIgnoreCase("null") || in.ingestedUuid.equalsIgnoreCase("-1")) {
					in.intensity = intensity;
					in.durationMinutes = durationMinutes;
				}
				ingestedItemDao.updateDetailWithTransaction(in);
			}
		} else if (mode == EventMode.CREATE || mode == EventMode.COPY) {
			// create a new record
			event.id = eventDao.insertInTransaction(event);
			// Queued photos are stored in order, with their queue index in place of selectedIndex.
			for (int p = 0; p < pendingPhotos.size(); p++) {
				Measurement image = new Measurement(-1, p, new Date().getTime(), (String) pendingPhotos.get(p), event.id, -1);
				photoDao.insertImageToEvent(image);
			}
	
			Iterator iter = ingestedList.iterator();
			while (iter.hasNext()) {

				IngestedDetail ingestedDetail = (IngestedDetail) iter.next();
				// Each detail is linked to the id returned by the event insert, so this loop must
				// follow that insert.
				ingestedDetail.ingestedEventId = event.id;
				String ingestedUuid = ingestedDetail.ingestedUuid;
				if (ingestedUuid == null || ingestedUuid.equalsIgnoreCase("null") 
						|| ingestedDetail.ingestedUuid.equalsIgnoreCase("-1")) {
					ingestedDetail.intensity = intensity;
					ingestedDetail.durationMinutes = durationMinutes;
				}

				ingestedItemDao.insertDetailWithTransaction(ingestedDetail);

				IngestedItem a1 = ingestedDao.findByUuid(ingestedDetail.ingestedUuid);
				if (a1 != null) {
					updateCount(a1, true);
					// Counts are updated for every found item, but the "-1" item is kept out of
					// propagateOnce.
					if (!a1.uuid.equalsIgnoreCase("-1")) {
						iconLoader.propagateOnce(a1, a1.uuid, 0, 0, 0);
					}
				}

			}

			// Only on inserts, and only while the application's sessionStarted flag is false, the
			// activity's maybeShowInterstitial is called.
			if (!MySymptomsApplication.sessionStarted) {
				((MySymptomsActivity) getActivity()).maybeShowInterstitial();
			}
		}
		MySymptomsApplication.getInstance().requestSync();
	}

	/**
	 * Asks for confirmation before deleting. Both button listeners get this fragment and are built
	 * outside this class.
	 */
	private void confirmDelete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Event");
		builder.setMessage("Are you sure you want to delete this event?").setCancelable(false)
				.setPositiveButton("Yes", new DialogButtonListener(this))
				.setNegativeButton("No", new CancelClickListener2(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void copyEvent() {

		// A CREATE event has nothing stored to copy from, so the copy is refused with a toast.
		if (mode == EventMode.CREATE) {
			Toast.makeText(getActivity(), "Cannot copy a new event!", Toast.LENGTH_SHORT).show();
			return;
		}
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();

		Date d = gc.getTime();
		// The copy gets the current time, the same type id and the current session's id. The
		// current ingestedList is passed on, so the new screen starts from the same list object.
		TrackedEvent event1 = new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, d, "",
				event.typeId, SessionManager.getInstance().getSession().id);
		
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		activity.pushFragmentAnimated(EventFragment.newInstance(event1, ingestedList,
				EventMode.COPY), true);
	}

	/**
	 * In VIEW mode the event is marked deleted and updated rather than removed, then a sync is
	 * requested. In other modes nothing was stored, so the screen simply closes.
	 */
	final void discardEvent() {

		if (mode == EventMode.VIEW) {
			event.revision = 0;
			event.lastModified = new Date();

			event.deleted = true;
			eventDao.updateInTransaction(event);
			MySymptomsApplication.getInstance().requestSync();
		}
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		// Both outcomes return to the bottom of the activity's back stack.
		activity.popBackStackTo(0);
	}

	/**
	 * Offers a choice between a new photo and browsing. This fragment is the dialog's listener,
	 * and onRefresh and onRefreshComplete push the camera screen and open the image chooser.
	 */
	private void showPhotoOptions() {

		ConfirmDialogFragment f = ConfirmDialogFragment.newInstance();
		f.listener = this;
		f.title = "Add photo options";
		f.positiveLabel = "New photo";
		f.negativeLabel = "Browse photos";

		f.show(getFragmentManager(), "Add photo options");

	}

	/**
	 * Opens the preview for the tapped slot with its decoded bitmap, which may be null if
	 * decryption failed.
	 */
	private void showPhoto() {
		Bitmap fragmentBitmap = null;
		if (photos.size() >= selectedIndex) {
			fragmentBitmap = (Bitmap) photos.get(selectedIndex);
		}
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		activity.pushFragmentAnimated(ImagePreviewFragment.newInstance(this, fragmentBitmap), true);
	}

	/**
	 * Rebuilds the whole row list from the current fields and replaces the scroll view's contents.
	 * Every edit callback calls it, so it must rely only on fields and DAOs.
	 */
	private void buildRows() {

		SimpleDateFormat sf = new SimpleDateFormat("EEE dd MMM yyyy");
		String dueDate = sf.format(event.date);

		SimpleDateFormat sf1;
		
		// The start time follows the device's 12- or 24-hour setting. For example, 14:05 shows as
		// "14:05" or "2:05 PM".
		if (android.text.format.DateFormat.is24HourFormat(getActivity()) == true) 
		{
			sf1 = new SimpleDateFormat("HH:mm");
		} else {
			sf1 = new SimpleDateFormat("h:mm a");
		}

		String whenToTake1 = sf1.format(event.date);

		// set up the rows
		rows = new ArrayList();

		// Row 1 Row View Default
		{
			LimitHolder row1 = new LimitHolder(5);
			rows.add(row1);
		}

		IconResolver helper;

		// Event type selection - Populate strings and bitmaps
		{
			// A sortOrder from 1 to 6 offers every type in that position range. Any other type is
			// offered alone, so it cannot be switched.
			int eventPosition = eventType.sortOrder;
			String where = null;
			if (eventPosition > 0 && eventPosition < 7) {
				where = "position>0 AND position<7";
			} else {
				where = "position=" + eventType.sortOrder;
			}

			helper = new IconResolver(database);

			ArrayList eventTypes = eventTypeDao.queryTypesByPosition(where);
			ArrayList options = new ArrayList();
			int drugId = -1;
			int activeIndex = 0;
			for (int i = 0; i < eventTypes.size(); i++) {

				EventType e = (EventType) eventTypes.get(i);
				String id = e.name;
				// drugId is left holding the icon of the last type in the list, and that value is
				// passed to OrderedList below.
				drugId = helper.iconForName(id);
				options.add(new IconTextRow("" + e.recordId, drugId, id, e, false, true, -1));

				// Types are matched by name, ignoring case, to mark the current one as active and
				// to seed selectedPosition.
				if (e.name.equalsIgnoreCase(eventType.name)) {
					selectedPosition = i;
					activeIndex = i;
				}
			}

			OrderedList optionList = new OrderedList(drugId, options, activeIndex);
			rows.add(optionList);

			int clockIcon = helper.iconForName("clock");
			// The clock row shows both the formatted time and the formatted date. Its taps arrive
			// as TIME_START and DATE_START in triggerAction.
			startTimeRow = new MaterialTimeDateRow(clockIcon, "Start", whenToTake1, dueDate, -1, false);
			rows.add(startTimeRow);
		}

		// Stress has no contents section, so both its header and its Add row are skipped.
		if (!eventType.name.equalsIgnoreCase("Stress")) {
			ConstantText header2 = new ConstantText("CONTENTS");
			rows.add(header2);
		}

		// Foods Row - Where we list the food items
		{
			// Exercise and Environment list items by name only; the other types also show a
			// quantity.
			ingestedCount = 0;
			int type = 0;
			if (eventType.name.equalsIgnoreCase("Exercise") || eventType.name.equalsIgnoreCase("Environment")) {
				type = 1;
			}

			if (!eventType.name.equalsIgnoreCase("Stress")) {
				int recipeResId = helper.iconForName("green_plus");

				// The Add row uses the id "-1". It counts toward the item group below.
				IconTextRow itemRow = new IconTextRow("-1", recipeResId, "Add...", null, false, true, -1);
				rows.add(itemRow);
				for (Iterator i = ingestedList.iterator(); i.hasNext();) {

					IngestedDetail det = (IngestedDetail) i.next();
					// Details with no matching item, such as the event-level "-1" detail, get no
					// row and are not counted.
					IngestedItem a = ingestedDao.findByUuid(det.ingestedUuid);
					if (a != null) {

						int drugId = helper.iconForItem(a);
						float quantity = det.quantity;
						String servingKey = null;
						FoodItem size = servingSizeDao.findByUuid(det.servingSizeUuid);
						if (size != null && quantity != 0) {
							// The shown quantity is the stored multiplier times the serving size.
							// For example, 2 servings of size 0.5 show as 1.0 with the serving's
							// name.
							quantity = quantity * size.size;

							// One particular serving size is labelled "x" instead of by its name.
							if (det.servingSizeUuid.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0")) {
								servingKey = "x";
							} else {
								servingKey = size.name;
							}

						} else {
							// With no serving size or a zero quantity, the row shows 1 and no
							// unit.
							quantity = 1;
						}

						if (type == 0) {
							EventItemRow row = new EventItemRow(0, drugId, quantity, servingKey, a.name, a, a.uuid);
							rows.add(row);
						} else {
							TitledEntry row = new TitledEntry(0, drugId, a.name, a, a.uuid);
							rows.add(row);
						}

						ingestedCount++;
					}

				}
			}
		}

		// Exercise and Stress add an intensity slider and a duration row.
		if (eventType.name.equalsIgnoreCase("Exercise") || eventType.name.equalsIgnoreCase("Stress")) {

			ConstantText header2 = new ConstantText("DETAILS");
			rows.add(header2);

			SymptomRow rowb = new SymptomRow(-1, "Intensity", intensity, "LOW", "HIGH");
			rows.add(rowb);

			// The duration is split for display. For example, 135 minutes gives "2 hrs 15 mins".
			int totalHours = durationMinutes / 60;
			int remainingMinutes = durationMinutes % 60;

			String hoursAndMins = "" + totalHours + " hrs" + " " + remainingMinutes + " mins";

			NamedToggle toggle = new NamedToggle("Duration", hoursAndMins, false);
			rows.add(toggle);

		}

		// Event notes
		{

			ConstantText header2 = new ConstantText("NOTES");
			rows.add(header2);

			StringValue row1b = new StringValue(event.notes);
			rows.add(row1b);
		}

		// Event photos, then the add-photo slot while there is room
		{
			ConstantText header3 = new ConstantText("PHOTOS");
			rows.add(header3);

			// The photo row gets the bitmap list itself, so loadPhotos must run before this.
			ListHolder photoRow = new ListHolder();
			photoRow.items = photos;
			rows.add(photoRow);
		}

		// Spacer row
		{

			LimitHolder row16 = new LimitHolder();
			rows.add(row16);

		}

		// Copy and Delete Buttons
		{

			// The ids 1002 and 1001 come back through selectIndex as copy and delete.
			ScoreSnapshot row15 = new ScoreSnapshot(1002, "COPY", getResources().getColor(R.color.button_grey), -1);
			rows.add(row15);

			ScoreSnapshot row14 = new ScoreSnapshot(1001, "DELETE", getResources().getColor(R.color.button_red), -1);
			rows.add(row14);

		}

		LimitHolder row115 = new LimitHolder(10);
		rows.add(row115);

		int[] group_spaces;

		// the "Add..." row counts with the items, except for Stress which has none
		int toAdd = 1;
		// Stress has no Add row, so only its item count enters its group.
		if (eventType.name.equalsIgnoreCase("Stress")) {
			toAdd--;
		}

		// Group sizes are passed to RowAdapter with the rows. The third entry covers the item rows
		// plus the Add row. For example, Exercise with two items gives {2, 1, 3, 2, 1, 1}.
		if (eventType.name.equalsIgnoreCase("Exercise") || eventType.name.equalsIgnoreCase("Stress")) {
			group_spaces = new int[] { 2, 1, ingestedCount + toAdd, 2, 1, 1 };
		} else {
			group_spaces = new int[] { 2, 1, ingestedCount + toAdd, 1, 1 };
		}

		rowAdapter = new RowAdapter(getActivity(), this, rows, group_spaces);

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setPadding(0, 10, 0, 10);
		// The old row views are discarded on every rebuild.
		scrollView.removeAllViews();
		scrollView.addView(ll);

		View view;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		for (int i = 0; i < rowAdapter.getCount(); i++) {

			view = rowAdapter.getView(i);
			// Each view's id is its row index, and the relative rule places it below the previous
			// index.
			view.setId(i);
			if (i > 0) {
				params.addRule(RelativeLayout.BELOW, i - 1);
			}
			ll.addView(view, params);
			view.setOnClickListener(rowClickListener);
		}

		scrollView.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The title is reset to the current type's name each time the screen returns, since the type
	 * can change while it is open.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(eventType.name);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// ingested event interface

	@Override
	public boolean isDuplicate(String name) {
		// Adds the item with this uuid to ingestedList through the helper and returns the helper's
		// answer.
		IngestedItem in = ingestedDao.findByUuid(name);
		return ingestedHelper.addItem(in, ingestedList);
	}

	@Override
	public void onSelected(String currentUuid) {

		FragmentTransaction fr = getFragmentManager().beginTransaction();
		// select servings size
		QuantityDialog q = new QuantityDialog();
		// The quantity dialog opens only for uuids already in ingestedList. It is seeded with that
		// detail's serving size and quantity, and its result arrives in onValueChanged.
		IngestedDetail det = findIngestedByName(currentUuid);

		if (det != null) {
			Bundle args = new Bundle();
			args.putString("ingestedUUID", currentUuid);
			args.putString("servingSizeUUID", det.servingSizeUuid);
			args.putFloat("quantity", det.quantity);
			q.setArguments(args);
			q.setListener(EventFragment.this);
			q.setContext(getActivity().getApplicationContext());
			q.show(fr, "qty");
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Only year, month and day are replaced, so the time of day is kept. DatePicker and
		// Calendar both count months from 0.
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
		gc.setTime(event.date);
		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.MONTH, month);
		gc.set(Calendar.DAY_OF_MONTH, day);

		event.date = gc.getTime();

		// allow user to override any copy
		if (mode == EventMode.COPY) {
			// Once the date is edited the copy is treated as a normal new event.
			mode = EventMode.CREATE;
		}

		// update rows
		buildRows();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long arg3) {

		// The row id is the type's recordId as written by buildRows. The type is reloaded even
		// when the position has not changed.
		IconTextRow textRow = (IconTextRow) adapter.getItemAtPosition(position);
		event.typeId = Integer.parseInt(textRow.id);
		eventType = eventTypeDao.findTypeById(event.typeId);

		// rebuild rows only when the selection changed
		if (selectedPosition != position) {
			selectedPosition = position;
			buildRows();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// The slider's value is echoed into the text view of the same row and kept in intensity
		// for saveEvent.
		View parent = (View) seekBar.getParent();

		TextView w = (TextView) parent.findViewById(R.id.rs_textvalue);
		w.setText("" + progress);

		TextView uuidTextView = (TextView) parent.findViewById(R.id.rs_row_id);
		long id = Long.parseLong(uuidTextView.getText().toString());

		intensity = progress;
	}

	@Override
	public void onTimeSet(TimePicker view, int hours, int mins) {

		
		// Only hour and minute of the start are replaced. For a duration, hours and minutes become
		// total minutes, so 1:30 gives 90.
		if(isTimeStart){
			GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
			gc.setTime(event.date);
			gc.set(Calendar.HOUR_OF_DAY, hours);
			gc.set(Calendar.MINUTE, mins);

			event.date = gc.getTime();
		}else{
			durationMinutes = hours*60 + mins;
		}


		// allow user to override any copy
		if (mode == EventMode.COPY) {
			mode = EventMode.CREATE;
		}

		// The rebuild shows the new time or duration and clears COPY's state from the screen.
		buildRows();

	}

	public void deletePhotoFile() {
		// Deletes the record for the selected slot and also drops the name from pendingPhotos,
		// covering photos not yet saved. The encrypted file is then removed from the images
		// directory.
		Measurement vv = (Measurement) photoList.get(selectedIndex);
		String v = vv.imageName;
		photoDao.deleteImageToEvent(vv.recordId);
		pendingPhotos.remove(v);

		File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/images");
		storageDir.mkdirs();
		String path = storageDir.toString();
		File noMediaFile = new File(path, v);
		noMediaFile.delete();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		// Done saves, then hides the keyboard if a view has focus, then leaves. Cancel leaves
		// without writing, but fields already changed in memory on the event object stay changed.
		if (item.getItemId() == R.id.done) {
			saveEvent();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			activity.popBackStackTo(0);
			return true;
		} else if (item.getItemId() == R.id.cancel) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// cancel without saving
			activity.popBackStackTo(0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Every DAO shares the upgrader's open database, and the ones that take it also share the
		// current session store.
		super.onCreate(savedInstanceState);
		// enable the options menu
		setHasOptionsMenu(true);
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The ID argument is read but not used here. newInstance passes the event directly rather
		// than through the bundle.
		Bundle arguments = getArguments();
		long record = arguments.getLong("ID");
		database = DatabaseUpgrader.database;

		IngestedRef ref = SessionManager.createSessionStore();

		ingestedDao = new IngestedStore(database, ref);
		eventDao = new IngestedEventStore(database, ref);
		eventTypeDao = new EventTypeStore(database);
		ingestedItemDao = new IngestedDetailDao(database, ref);
		itemCountDao = new FavouriteDao(database, ref);
		new IngestedLinkDao(database, ref);
		photoDao = new ImageToEventDao(database);
		servingSizeDao = new ServingSizeDao(database, ref);
		ingestedHelper = new ItemListHelper(this);
		iconLoader = new ParentChildSyncTask();
	}

	@Override
	public void selectBrand(String uuid) {
		// Removes the item from ingestedList and rebuilds only while the fragment is attached to
		// an activity.
		ItemListHelper brandHelper = new ItemListHelper(this);
		brandHelper.removeItem(uuid, ingestedList);
		if (getActivity() != null) {
			buildRows();
		}

	}

	@Override
	public void onRefreshComplete() {
		// Opens a chooser for any image. The pick returns to onActivityResult under request code
		// 2.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
	}

	@Override
	public void onRefresh() {
		MySymptomsActivity activity = ((MySymptomsActivity) getActivity());

		// Pushes the camera screen with this fragment as its callback target.
		activity.pushFragmentAnimated(CameraFragment.newInstance(this), true);

	}

	@Override
	public boolean isComplete() {
		return !busy;
	}

	/**
	 * The event, mode and list are set as fields, not as bundle arguments. originalList and
	 * ingestedList start as the same object, and onCreateView loads the lists only when this one
	 * is null.
	 */
	public static final EventFragment newInstance(TrackedEvent event, ArrayList list, EventMode mode) {

		EventFragment fragment = new EventFragment();
		Bundle bundle = new Bundle(1);
		fragment.event = event;
		fragment.setArguments(bundle);
		fragment.mode = mode;
		fragment.originalList = list;
		fragment.ingestedList = list;

		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items added by other fragments so only this screen's menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_event, menu);
	}

	@Override
	public void reset() {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.screen_scrollview, container, false);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

		trackScreen("EventFragment");

		// A VIEW screen opened without a list loads the stored details. ingestedList becomes a
		// shallow clone: the two lists differ, but the detail objects in them are shared.
		if (ingestedList == null) {
			if (mode == EventMode.VIEW) {
				String where = "ingestedevent_id=" + event.id;
				originalList = ingestedItemDao.queryDetails(where);
				ingestedList = (ArrayList) originalList.clone();

			} else {
				ingestedList = new ArrayList();
			}
		}

		if (firstLoad) {

			firstLoad = false;
			// The event-level detail carries intensity and duration. Its values are read here, or
			// a new detail with uuid "-1" is added when the list is empty.
			if (ingestedList.size() > 0) {
				Iterator iter = ingestedList.iterator();
				while (iter.hasNext()) {

					IngestedDetail ingestedDetail = (IngestedDetail) iter.next();
					String ingestedUuid = ingestedDetail.ingestedUuid;
					if (ingestedUuid == null || ingestedUuid.equalsIgnoreCase("null") 
							|| ingestedDetail.ingestedUuid.equalsIgnoreCase("-1")) {
						
						durationMinutes = ingestedDetail.durationMinutes;
						intensity = ingestedDetail.intensity;
						
					}
				}

			} else {
				IngestedDetail ingestedDetail = new IngestedDetail(-1, 0, 0, 0, "-1", -1, null);
				ingestedList.add(ingestedDetail);
			}
		}

		obscureView = (RelativeLayout) rootView.findViewById(R.id.obscureView);
		// In COPY mode an overlay is shown over the form. A click on it goes to
		// HideOnClickListener.
		if (mode == EventMode.COPY) {
			obscureView.setVisibility(View.VISIBLE);
			obscureView.setOnClickListener(new HideOnClickListener(this));
		} else {
			obscureView.setVisibility(View.INVISIBLE);
		}

		if (event != null) {
			long eventTypeId = event.typeId;
			// eventType is derived from the event's typeId. Everything below and buildRows depend
			// on it.
			eventType = eventTypeDao.findTypeById(eventTypeId);

			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(eventType.name);
			rowClickListener = new OptionClickListener(this);

		}

		if (eventType!=null && eventType.name.equalsIgnoreCase("Stress")){
			
			// A Stress event must contain one fixed item of the current user. The query must
			// return a row, because the first result is read without a check.
			String where = "uuid=\"644cea3e-b96d-424a-a570-9138477c7810\" AND user='"+SessionManager.createSessionStore().uuid+"'";
			
			ArrayList list = ingestedDao.queryByCondition(where);
			
			String uuid = ((IngestedItem)list.get(0)).uuid;
			addIngestedIfMissing(uuid, event);
			
			
		}

		// Photos are loaded before the rows because buildRows hands the bitmap list to the photo
		// row.
		loadPhotos();
		buildRows();

		return rootView;
	}

	@Override
	public void onItemRemoved(IngestedItem ingested) {
		ingestedHelper.removeItem(ingested.uuid, ingestedList);
	}

	@Override
	public boolean hasValue(String uuid) {
		// Because the uuid is removed from both lists, saveEvent's diff sees no removal and
		// deletes no stored detail for it.
		ingestedHelper.removeItem(uuid, originalList);
		return ingestedHelper.removeItem(uuid, ingestedList);
	}

	@Override
	public void accept(String uri) {
		// Receives the stored file name of a new photo.
		addPhotoRecord(uri);
	}

	/**
	 * Adds a detail for the uuid with -1 in its numeric fields, unless ingestedList already has
	 * one. The comparison ignores case.
	 */
	private void addIngestedIfMissing(String uuid, TrackedEvent event) {

		final Iterator iter = ingestedList.iterator();
		while (iter.hasNext()) {
			IngestedDetail in = (IngestedDetail) iter.next();
			String ingestedUuid = in.ingestedUuid;
			if (ingestedUuid.equalsIgnoreCase(uuid)) {
				return;
			}
		}

		IngestedDetail time = new IngestedDetail(-1, -1, -1, -1, uuid, -1, null);

		ingestedList.add(time);
	}

	@Override
	public void onValue(Object sender, String value) {

		// Notes are kept only on the in-memory event until saveEvent writes it.
		event.notes = value;

	}

	@Override
	public void selectValue(String value) {

		// Opens the item's detail screen in view mode, passing this fragment as a listener along
		// with the event.
		IngestedItem ingested = ingestedDao.findByUuid(value);
		final MySymptomsActivity activity = ((MySymptomsActivity) getActivity());
		activity.pushFragmentAnimated(ItemDetailFragment.newInstanceWithListeners(null, this, null, ingested, event, EditMode.VIEW), true);
	}

	@Override
	public void triggerAction(final DialogAction action) {

		// Both pickers are seeded from the event's current date. Their results arrive in onTimeSet
		// and onDateSet.
		if (action == DialogAction.TIME_START) {
			isTimeStart = true;
			FragmentTransaction fr = getFragmentManager().beginTransaction();
			// show time picker
			TimePickerFragment timePickerAction = new TimePickerFragment();

			GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
			gc.setTime(event.date);

			int hours = gc.get(Calendar.HOUR_OF_DAY);
			int mins = gc.get(Calendar.MINUTE);

			Bundle args = new Bundle();
			args.putInt("hours", hours);
			args.putInt("mins", mins);
			timePickerAction.setArguments(args);
			timePickerAction.setTimeSetListener(this);
			timePickerAction.show(fr, "dialog");

		} else if (action == DialogAction.DATE_START) {
			// show date picker

			FragmentTransaction fr = getFragmentManager().beginTransaction();
			DatePickerFragment datePickerAction = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putLong("date", event.date.getTime());
			datePickerAction.setArguments(args);
			datePickerAction.setDateListener(this);
			datePickerAction.show(fr, "dialog");

		}

	}

	@Override
	public void selectIndex(int position) {

		// 1001 and 1002 are the button ids from buildRows, and 1003 is ignored. Any other value is
		// a photo slot index.
		switch (position) {

		case 1001:
			confirmDelete();
			break;
		case 1002:
			copyEvent();
			break;

		case 1003:
			break;

		default:
			
			selectedIndex = position;
			// A slot at or past the end of photos is the add slot. For example, with two photos,
			// index 2 offers the add options and index 1 opens the preview.
			if (selectedIndex >= photos.size()) {
				showPhotoOptions();

			} else {
				showPhoto();

			}
			break;
		}

	}

	@Override
	public void onItemAdded(IngestedItem ingested) {
		// Adds the item to ingestedList. The rows are not rebuilt here.
		ingestedHelper.addItem(ingested, ingestedList);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		Activity activity = getActivity();
		// Cancelled picks are ignored. Only request code 2, the image chooser, is handled, and any
		// failure while encrypting is only printed.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 2) {

			photoUri = data.getData();

			// encrypt and store the picked image
			try {
				encryptPhoto(photoUri);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a media content URI to a file path through the MediaStore DATA column. The cursor
	 * is closed even when the query or lookup throws.
	 */
	private String getRealPath(Context context, Uri uri) {

		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void encryptPhoto(Uri uri) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		InputStream in = null;

		// The input is chosen by URI prefix: a content resolver stream, a direct file path, or a
		// path looked up through getRealPath.
		if (uri.toString().startsWith("content://com.")) {
			in = getActivity().getContentResolver().openInputStream(uri);
		} else if (uri.toString().startsWith("file://")) {
			File tempFile = new File(uri.getPath());
			in = new FileInputStream(tempFile);
		} else {
			in = new FileInputStream(getRealPath(getActivity(), uri));
		}

		File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/images");
		storageDir.mkdirs();
		String path = storageDir.toString();
		// The file name comes from the current time formatted with this pattern, so two picks that
		// format to the same string write the same file.
		SimpleDateFormat sf = new SimpleDateFormat("yyyymmddhhmmss");
		String v = "image_" + sf.format(new Date());
		File noMediaFile = new File(path, v);

		FileOutputStream fs = new FileOutputStream(noMediaFile);

		// placeholder for the 24-byte AES key
		byte[] mykey = new byte[24];

		Cipher cipher = null;
		// Same algorithm, transformation and key as photoCipher, which loadPhotos uses to decrypt
		// these files.
		SecretKeySpec secret = new SecretKeySpec(mykey, "AES");
		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);

		CipherOutputStream cos = new CipherOutputStream(fs, cipher);

		byte[] aByte = new byte[8];

		int n;

		// Copies the image in 8-byte chunks through the cipher stream. Closing the cipher stream
		// writes the final padded block.
		while ((n = in.read(aByte)) != -1) {

			cos.write(aByte, 0, n);
		}
		cos.flush();
		cos.close();
		in.close();
		// The record is added only after the file is complete, either immediately or through
		// pendingPhotos, depending on mode.
		addPhotoRecord(v);
	}

	/**
	 * The cipher the event photos are stored with (AES under the placeholder key of encryptPhoto).
	 */
	static Cipher photoCipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(new byte[24], "AES"));
		return cipher;
	}

	/**
	 * Reads the event's photo records and decrypts each stored file to a bitmap (null when the
	 * file cannot be read).
	 */
	private void loadPhotos() {
		photoList = photoDao.queryImagesForEvent(event.id);
		// Photos of an entry not saved yet are shown until the save stores them with it.
		for (int p = 0; p < pendingPhotos.size(); p++) {
			// Queued photos are given time 0 and their queue index. Their record id is -1 because
			// they are not stored yet.
			photoList.add(new Measurement(-1, p, 0, (String) pendingPhotos.get(p), event.id, -1));
		}
		photos = new ArrayList();
		File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/images");
		for (Iterator i = photoList.iterator(); i.hasNext();) {
			Measurement image = (Measurement) i.next();
			Bitmap bitmap = null;
			try {
				// Each file is decrypted while it is read, so the bitmap decoder sees plain image
				// bytes.
				InputStream in = new CipherInputStream(new FileInputStream(new File(storageDir, image.imageName)), photoCipher(Cipher.DECRYPT_MODE));
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException | GeneralSecurityException e) {
				e.printStackTrace();
			}
			// A null is still added on failure so that photos stays index-aligned with photoList.
			photos.add(bitmap);
		}
	}

	/**
	 * Collects the details' ingestedUuid values. Duplicates collapse, and the set compares with
	 * exact case.
	 */
	private HashSet toUuidSet(ArrayList list) {
		HashSet set = new HashSet();
		Iterator i = list.iterator();
		while (i.hasNext()) {
			IngestedDetail in = (IngestedDetail) i.next();
			set.add(in.ingestedUuid);

		}
		return set;
	}

	/**
	 * First detail whose uuid matches, ignoring case, or null.
	 */
	private IngestedDetail findByUuid(String uuid, ArrayList list) {
		Iterator i = list.iterator();
		while (i.hasNext()) {
			IngestedDetail in = (IngestedDetail) i.next();

			if (in.ingestedUuid.compareToIgnoreCase(uuid) == 0) {
				return in;
			}

		}
		return null;
	}

	private void updateCount(IngestedItem a, boolean b) {

		// Null items and the "-1" item are never counted.
		if (a == null || a.uuid.equalsIgnoreCase("-1")) {
			return;
		}

		// Looks up the count row for this item, event type and user, considering only rows whose
		// totalcount is above zero.
		String where = "ingesteduuid='" + a.uuid + "' AND ingestedeventtype_id=" + eventType.recordId + " AND user_id="
				+ SessionManager.getInstance().getSession().id + " AND totalcount>0";

		ArrayList alist = itemCountDao.queryFavourites(where);
		if (alist.size() > 0) {
			RankedEntry ranked = (RankedEntry) alist.get(0);
			if (b) {
				ranked.rank = ranked.rank + 1;
			} else {
				// Removals lower the rank but never below zero.
				if (ranked.rank > 0) {
					ranked.rank = ranked.rank - 1;
				}
			}

			itemCountDao.updateFavourite(ranked);
		} else {
			// When no row matches, an addition inserts a new entry, and a removal does nothing.
			if (b) {
				RankedEntry ranked = new RankedEntry(-1, 1, a.uuid, eventType.recordId, SessionManager.getInstance()
						.getSession().id);
				ranked.recordId = itemCountDao.insertFavouriteWithTransaction(ranked);
			}
		}
	}

	@Override
	public void updateField(String currentUuid, String parentUuid) {

		// Renaming in both lists keeps the uuid sets equal, so saveEvent sees neither a removal
		// nor an addition for the renamed item.
		ingestedHelper.renameItem(currentUuid, parentUuid, originalList);
		ingestedHelper.renameItem(currentUuid, parentUuid, ingestedList);

	}

	@Override
	public void onValueChanged(String uuid, String servingSizeKey, float quantity) {

		IngestedDetail det = findIngestedByName(uuid);
		int index = ingestedList.indexOf(det);

		if (det != null) {

			// A zero quantity clears the serving size, and buildRows then shows the item as 1 with
			// no unit.
			if (quantity == 0) {
				det.servingSizeUuid = null;
			} else {
				det.servingSizeUuid = servingSizeKey;
			}

			det.quantity = quantity;
			ingestedList.set(index, det);
		}

		// Rebuilds even when no detail matched the uuid.
		buildRows();
	}

}
