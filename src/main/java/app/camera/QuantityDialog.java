/*
 * Lets the user pick an amount and a serving size for one ingested item, then hands both to a
 * FloatValueListener. setArguments supplies the item uuid, the starting size and the quantity, and
 * must come before onCreateView, which builds the eighth-step pickers, the quantity text field and
 * the size list. Picker moves are written into the text field, and saveQuantity later parses that
 * text, checks it and reports it. Text typed into the size editor is split into an amount and a
 * name, linked to a matching product, stored, queued for the server in some cases and selected,
 * and then the list is rebuilt from the database.
 */
package app.camera;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.diary.ui.ServingSizeAdapter;
import app.export.JsonItemParser;
import app.model.FoodItem;
import app.model.IngestedItem;
import app.model.SyncStatus;
import app.model.UserSettings;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.net.ServerClient;
import app.net.ServerResponseListener;

public class QuantityDialog extends DialogFragment implements OnValueChangeListener, ServerResponseListener
{
	private Context context;
	float quantity = 0;
	EditText quantityField;
	private EditText sizeEdit;
	NumberPicker fractionPicker;
	NumberPicker digitPicker;
	private android.widget.EditText quantityInput;
	private FloatValueListener listener;
	/**
	 * Index i holds i eighths, matching the fraction picker's range of 0 to 7 and the labels
	 * below, where index 0 shows as "-".
	 */
	static final Double[] FRACTION_VALUES = {0d, 0.125,0.25,0.375,0.5,0.625,0.75,0.875};
	private static final String[] FRACTION_LABELS = {"-", "1/8","1/4","3/8","1/2","5/8","3/4","7/8"};
	/**
	 * Labels for digit picker values 0 to 10, with 0 shown as "-".
	 */
	private static final String[] DIGIT_LABELS = {"-","1","2","3","4","5","6","7","8","9","10"};
	String ingestedUuid;
	String servingSizeUuid=null;
	ListView servingList;
	ServingSizeAdapter adapter;
	private View.OnClickListener itemClickListener;
	private ServingSizeDao store;
	private boolean firstTime = true;
	android.widget.ImageView helpView = null;
	/**
	 * Quantity from the arguments, which lets saveQuantity accept a zero amount when the dialog
	 * opened with a nonzero one.
	 */
	private float initialQuantity = 0;
	/**
	 * When true, the next onValueChange call is skipped and the flag is cleared.
	 */
	Boolean ignoreChange = false;
	
	public QuantityDialog()
	{
		super();
		new ArrayList<>();
		itemClickListener=new NoOpC2ClickListener(this);
	}
	
	/**
	 * Reveals the hidden size editor with its keyboard; onCreateView must have run first, since
	 * sizeEdit and store are created there.
	 */
	final void showSizeEditor()
	{
		sizeEdit.setVisibility(View.VISIBLE);
		sizeEdit.setHint("ex. 1 oz");
		sizeEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(sizeEdit, InputMethodManager.SHOW_IMPLICIT);
		refreshServingList();
	}
	
	/**
	 * Pending editor text is committed first, so a size that was typed but not confirmed becomes
	 * servingSizeUuid before the checks below.
	 */
	final void saveQuantity()
	{
		//create size
		if (sizeEdit.length()>0) { commitSizeEditor();}
			
		try 
		{
			// Commas become dots, so "1,5" parses as 1.5; text that fails to parse, including an
			// empty field, leaves quantity at its earlier value, which was first set from the
			// arguments.
			quantity = Float.parseFloat(quantityInput.getText().toString().replaceAll(",", "."));
		} catch (Exception e) {  }
		
		// Checks run in order: both missing, size missing, then quantity zero. The last fires only
		// when the dialog also opened at zero, so opening at 2 and entering 0 reports 0.
		if ((servingSizeUuid==null) && (quantity==0)) 
		{
			Toast.makeText(getActivity(),"Please select a serving size and quantity!", Toast.LENGTH_SHORT).show();
			return;
		} else
			if ((servingSizeUuid==null))
			{
				Toast.makeText(getActivity(),"Please select a serving size!", Toast.LENGTH_SHORT).show();
				return;
			} else
				if ((quantity==0) && (initialQuantity==0) )
				{
					Toast.makeText(getActivity(),"Please set a quantity!", Toast.LENGTH_SHORT).show();			
					return;
				}
		// Reached only with a size chosen; the listener gets the item uuid, the size uuid and the
		// amount before the dialog closes.
		listener.onValueChanged(ingestedUuid,servingSizeUuid, quantity);
		dismiss();
	}
	
	/**
	 * Saves the typed size, which also selects it, then hides and empties the editor, closes its
	 * keyboard and rebuilds the list so the new row appears checked.
	 */
	final void commitSizeEditor() 
	{
   
    addServingSize(sizeEdit.getText().toString());
			sizeEdit.setVisibility(View.GONE);		
			sizeEdit.setText("");
			InputMethodManager imm =
				     (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(sizeEdit.getWindowToken() ,InputMethodManager.HIDE_NOT_ALWAYS);
			refreshServingList();
		}

	/**
	 * Rebuilds the list from this item's stored sizes, then checks the row whose uuid matches
	 * servingSizeUuid.
	 */
	private void refreshServingList()
	{		
		Cursor cur1 = null;
		MatrixCursor cur2 = null;
		String sql1 = "select _id, uuid, size, name from servingsize where ingesteduuid = '"+ingestedUuid
				+ "' order by name";
		String uuidColName = "uuid";
		
		final String [] from = new String[] {"_id",uuidColName,"size","name"};
		final int [] to = new int[] {R.id.id,R.id.uuid,R.id.size,R.id.measure};
		
		cur1 = DatabaseUpgrader.database.rawQuery(sql1, null);
		
		// fixed rows ahead of the stored sizes: the "Add" entry and the default "whole" size
		 cur2 = new MatrixCursor(new String[]{"_id", uuidColName,"size","name"});
		 		    cur2.addRow(new Object[] {-99, "Add", "",""});
			   	    // Row 1 is the built-in whole size; onCreateView falls back to this uuid when
			   	    // no size was given, so this row starts checked.
			   	    cur2.addRow(new Object[] { -1, "c00351be-741b-4462-b3b4-9333aec2bac0", "1" ,"whole"});
			   	   
			    Cursor [] c = new Cursor [] {cur2, cur1 };
	
			   	// MergeCursor puts the two fixed rows first, so stored sizes start at row 2.
			   	Cursor mcWSum = new MergeCursor(c);
			   	
			   	// The adapter is built once; later calls swap in the new cursor and update its
			   	// selected uuid.
			   	if (adapter==null)
			   	{
			   	adapter = new ServingSizeAdapter(DatabaseUpgrader.database,getActivity(),itemClickListener,
			   			R.layout.row_servingmeta,mcWSum,from,to,servingSizeUuid );
			   
				servingList.setAdapter(adapter);
			   	} else
			   	{
			   		adapter.swapCursor(mcWSum);
			   		adapter.setSelectedUuid(servingSizeUuid);
			   		adapter.notifyDataSetChanged();
			   	}
	    
	    int cursorIndex = mcWSum.getColumnIndex(uuidColName);
	    mcWSum.getColumnIndex("name");
		
	    // row 0 is the "Add" entry; look for the selected size from row 1 on
	    mcWSum.moveToFirst();
	    // Trace with 3 stored sizes (5 rows in all): a match on row 3 stops the loop at position
	    // 3, and no match leaves position 5, one past the last row. A null servingSizeUuid never
	    // matches, since equalsIgnoreCase(null) is false.
	    int position = 1;
	    while (mcWSum.moveToNext() && !mcWSum.getString(cursorIndex).equalsIgnoreCase(servingSizeUuid))
	    {
	    	position++;
	    }
	    servingList.setItemChecked(position,true);
	    servingList.setSelection(position);
	    servingList.clearFocus();
	    // Posted to the list's message queue, so it runs on the UI thread after the calls above.
	    servingList.post(new SelectItemRunnable(this,position));
	   
	}
	
	
	@Override
	public void onPause()
	{
		// Dismissing here means the dialog does not outlive a pause of its host.
		dismiss();
		super.onPause();
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
		Dialog d = getDialog();
		// getDialog is null when the fragment is not shown as a dialog; otherwise the window is
		// stretched to full width.
		if (d!=null) d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
	{
		// Calls alternate: a handled call sets the flag, so the following call only clears it.
		if (ignoreChange)  {
			ignoreChange = false;
			return;
		}
		ignoreChange = true;
		double digits = digitPicker.getValue();
		int fractionIndex = fractionPicker.getValue();
		double fraction = FRACTION_VALUES[fractionIndex];
		// Example: digit 2 with fraction index 3 gives 2.375, shown as "2.375"; digit 3 with index
		// 0 shows "3"; both at 0 clear the field.
		double result = digits+fraction;
		
		if (result > 0)  
		{
			// DecimalFormat uses the default locale and may write a comma, which saveQuantity
			// turns back into a dot.
			DecimalFormat decimalFormat = new DecimalFormat("#.###");  
			String formattedNumber = decimalFormat.format(result);
		quantityField.setText(formattedNumber);
		} else
			quantityField.setText(null);
	}
	
	/**
	 * Splits the typed text into a leading amount and a name, stores a new serving size for this
	 * item unless the same one exists, and selects it.
	 */
	private void addServingSize(String str)
	 {
		 str = str.trim().replaceAll(",", ".");
		 // Both groups are optional, so find always succeeds, at worst with an empty match at the
		 // start. "2 cups" gives 2 and "cups", ".5 oz" gives 0.5 and "oz", and "oz 2" keeps amount
		 // 1 and name "oz 2".
		 String rx = "(\\d+)?(\\.\\d+)?";
		 Pattern pattern = Pattern.compile(rx);
		 Matcher matcher = pattern.matcher(str);
		 float quantity =-1;
		 if (matcher.find()) 
		 {
			 if (matcher.group().length()>0)
				 quantity = Float.valueOf(matcher.group());
			 str = str.substring(matcher.end()).trim();
		 }
		 
		 if (quantity==-1) quantity = 1;
		 
		// A bare number such as "2" leaves no name, so nothing is saved and the selection stays
		// unchanged.
		if (str.length()<1) return;
		 
		String where = "size="+quantity+" AND name="+DatabaseUtils.sqlEscapeString(str)+" AND ingesteduuid='"+ingestedUuid+"'"; 
		ArrayList<FoodItem> items = store.queryList(where);
		// An existing size with the same amount, name and item also returns early, without
		// selecting it.
		if (items.size()>0) return;
		 
		 
		 String countryCode = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry();
		 String languageCode = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
		 String[] words = str.split("\\s");
		 String keyword;
		 
		 // The first word, with one trailing s or S dropped, is the lookup key, so "cups of rice"
		 // searches for "cup".
		 if (words.length>0) keyword = words[0]; else keyword = null;
		 
		 //replace last s with nothing (singular form)
		 if (keyword!=null)
		 {
		 char s = keyword.charAt(keyword.length()-1);
		 if ((s=='s') || (s=='S'))
			 keyword = keyword.substring(0, keyword.length()-1);
		 }
		 
		 FoodItem recordedProduct = null;
		 
		 // Name or abbreviation matches are tried in this order: factory records for the locale's
		 // country, factory records with an empty country code, then non-factory records for the
		 // country. The first row of the first query that returns any row is used; if none return
		 // a row, a new record without a uuid is used.
		 if (keyword!=null)
		 {
			 
		 where = "(name="+DatabaseUtils.sqlEscapeString(keyword)+" OR abbreviation="+DatabaseUtils.sqlEscapeString(keyword)
				 +") AND isfactory=1 AND isbase=0 AND countrycode='"+countryCode+"'";
		 items = store.queryList(where);
		 if (items.size()>0)
		 {
			 //take the first from iso country and language
			 recordedProduct = items.get(0);
		 } else
		 {
			 //search in general range
			 where = "(name="+DatabaseUtils.sqlEscapeString(keyword)+" OR abbreviation="+DatabaseUtils.sqlEscapeString(keyword)
					 +") AND isfactory=1 AND isbase=0 AND countrycode=''";
			  items = store.queryList(where);
			 if (items.size()>0)
			 {//take the first
				 recordedProduct = items.get(0);
			 } else
			 {
				 //search in subsets
				 where = "(name="+DatabaseUtils.sqlEscapeString(keyword)+" OR abbreviation="+DatabaseUtils.sqlEscapeString(keyword)
						 +") AND isfactory=0 AND isbase=0 AND countrycode='"+countryCode+"'";
				  items = store.queryList(where);
				 if (items.size()>0)
				 {//take the first
					 recordedProduct = items.get(0);
				 } else
				 {
					 //create new base product
					 recordedProduct = new FoodItem(-1, null, new Date(), 0, false, "user", "user",1, null, null, false, true, 1, null, null, countryCode,languageCode,
					 SessionManager.getInstance().getSession().uuid);
				 }
			 }
		 }
		 }
		 String uuid = UUID.randomUUID().toString();
		 
		 // A record without a uuid makes the new size a base record. Type and system come from
		 // recordedProduct, and its uuid, or null, is passed as the link.
		 boolean isBase = recordedProduct==null || recordedProduct.uuid==null;
		  FoodItem product = new FoodItem(-1, uuid, new Date(), 0, false, 
				  (recordedProduct==null)?"user":recordedProduct.type, 
						  (recordedProduct==null)?"user":recordedProduct.system,quantity, str, null,
						  false, isBase, 1, recordedProduct==null?null:recordedProduct.uuid, 
						  ingestedUuid, countryCode,languageCode,
						  SessionManager.getInstance().getSession().uuid);
		 
		 store.save(product);
		 
		 if (SessionManager.getInstance().getSession().alwaysShare)
		  {
			 IngestedStore iStore = new IngestedStore(DatabaseUpgrader.database,SessionManager.createSessionStore());
			 IngestedItem ingestedItem = iStore.findByUuid(ingestedUuid);
			 // The size is queued for the server only when sharing is always on and the item
			 // itself is already sent or in the cloud.
			 if ((ingestedItem.cloudStatus==SyncStatus.SENT.ordinal()) || (ingestedItem.cloudStatus==SyncStatus.INCLOUD.ordinal()))
			 {
			  //send to server
			  ApiRequest request = new ApiRequest(RequestType.CREATE_ITEM, MySymptomsApplication.cloudBaseUrl, "/public/servingsize/", HttpMethod.POST,null,true);
			  
			   MySymptomsApplication.getInstance().syncManager.enqueueRequest(request,product.toJson(false).toString(),null);
			 }
		  } 
		 // Selecting the new size lets commitSizeEditor's refresh check its row.
		 servingSizeUuid = product.uuid;

	 }
	 

	 
	/**
	 * Read only by onCreateView, which passes it to a ServerClient built with this dialog as its
	 * response listener.
	 */
	public void setContext(Context context)
	{
		this.context = context;		
	}
	
	/**
	 * Must run before onCreateView, which reads these fields; a missing quantity reads as 0.
	 */
	@Override
	public void setArguments(Bundle args)
	{

		super.setArguments(args);
		ingestedUuid = args.getString("ingestedUUID");
		servingSizeUuid = args.getString("servingSizeUUID");
		quantity = args.getFloat("quantity");
		initialQuantity = quantity;
	}

	public void setListener(FloatValueListener floatValueListener) 
	{
		listener=floatValueListener;
	}
	

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	
		String label = "Quantity";
		View v = inflater.inflate(R.layout.dialog_quantity, container,false);
		
		getDialog().setTitle(label);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
new ServerClient(context,this);
		
		Button b = (Button) v.findViewById(R.id.saveButton);
		b.setOnClickListener(new DoneClickListener(this));

		 b = (Button) v.findViewById(R.id.exitButton);
		b.setOnClickListener(new SaveClickListener(this));
		
		b = (Button) v.findViewById(R.id.report_button);
		b.setOnClickListener(new StartChartClickListener(this));
		
		digitPicker = (NumberPicker) v.findViewById(R.id.digitNumberPicker);
		digitPicker.setMaxValue(10);
		digitPicker.setMinValue(0);
		digitPicker.setDisplayedValues(DIGIT_LABELS);
		digitPicker.setWrapSelectorWheel(false);
		// Blocking descendant focus keeps the picker's inner text field from taking focus and
		// opening the keyboard.
		digitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		fractionPicker = (NumberPicker) v.findViewById(R.id.fractionNumberPicker);
		fractionPicker.setMaxValue(7);
		fractionPicker.setMinValue(0);
		fractionPicker.setDisplayedValues(FRACTION_LABELS);
		fractionPicker.setWrapSelectorWheel(false);
		fractionPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		 DisplayMetrics dm = new DisplayMetrics();
		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		 int width = dm.widthPixels;
		 float dpi = dm.density;
		 // Screen width in dp: 720 px at density 2.25 gives 320, so both pickers shrink to 80%.
		 float wi = width/dpi;
		 if (wi<=320) 
		 {
			 digitPicker.setScaleX(0.8f);
			 digitPicker.setScaleY(0.8f);
			 fractionPicker.setScaleY(0.8f);
			 fractionPicker.setScaleX(0.8f);
		 }
		
		sizeEdit = (EditText) v.findViewById(R.id.sizeEdittext);
				
		sizeEdit.setVisibility(View.GONE);
		sizeEdit.setOnEditorActionListener(new SubmitOnDoneEditorListener(this));
		
		
		// the pickers cover at most 10 7/8
		if (quantity<=10.87f)
		{
		int intQty = (int) quantity;
		
		// Example: 2.375 gives digits 2 and fraction index 3; an amount between eighths, such as
		// 1.3, finds no entry, so indexOf returns -1.
		int index = Arrays.asList(FRACTION_VALUES).indexOf((double) quantity-intQty);
		
		
			digitPicker.setValue(intQty);
			fractionPicker.setValue(index);
		} else
			{
			// Larger amounts zero both pickers, though the text field below still shows the real
			// value.
			digitPicker.setValue(0);
			fractionPicker.setValue(0);
			
			}
				
		fractionPicker.setOnValueChangedListener(this);
		digitPicker.setOnValueChangedListener(this);
		
		servingList = (ListView) v.findViewById(R.id.sizeListView);
		servingList.setOnItemClickListener(new SelectUuidItemClickListener(this));
		
		
		// Both fields name the same EditText: onValueChange writes through quantityField and
		// saveQuantity reads quantityInput.
		quantityField = quantityInput = (EditText) v.findViewById(R.id.qtyEditText);
		if (quantity>0) 
		{
		DecimalFormat decimalFormat = new DecimalFormat("#.###");  
		String formattedNumber = decimalFormat.format(quantity); 
		 quantityField.setText(formattedNumber);
		}
		
		quantityField.addTextChangedListener(new ConversionTextWatcher(this));
		
		quantityField.setOnClickListener(new CursorClickListener(this));
		
		quantityField.setOnEditorActionListener(new CursorHideListener(this));
		
		quantityField.setCursorVisible(false);
		// With no size given, the fixed whole row is selected.
		if (servingSizeUuid==null)
			servingSizeUuid ="c00351be-741b-4462-b3b4-9333aec2bac0";
		
		ServingSizeDao sizeStore = new ServingSizeDao(DatabaseUpgrader.database,SessionManager.createSessionStore());
		sizeStore.findByUuid(servingSizeUuid);
		String where = "ingesteduuid='"+ingestedUuid+"'";
		
		sizeStore.queryList(where);
		
		helpView = (ImageView) v.findViewById(R.id.help_view);
		helpView.setVisibility(android.view.View.GONE);
		helpView.setOnClickListener(new HideViewClickListener(this));
		
		
		try {
			// The help image shows once: the firstTime flag in the session's userAttribs JSON is
			// read, and when true it is written back as false and the session is saved. A missing
			// key or malformed JSON throws JSONException and leaves the help hidden.
			JSONObject attribs = new JSONObject(SessionManager.getInstance().getSession().userAttribs);
			JSONObject obj = attribs.getJSONObject("firstTime");
			firstTime = obj.getBoolean("firstTime_QuantityDialog");
			if (firstTime)
			{
				helpView.setVisibility(android.view.View.VISIBLE);				
				obj.put("firstTime_QuantityDialog", false);
				attribs.put("firstTime", obj);
				UserSettings session = SessionManager.getInstance().getSession(); 
				session.userAttribs = attribs.toString();
				SessionManager.getInstance().saveSession(session);
			}
		} catch (JSONException e) {
		}
		
		// store must exist before any size is added, and refreshServingList needs servingList,
		// which is set above.
		store = new ServingSizeDao(DatabaseUpgrader.database,SessionManager.createSessionStore());
		refreshServingList();		
		
		return v;
 	}

	/**
	 * Expects a JSONObject whose server_response holds a servingSizes array, and parses each entry
	 * into the database. The list is rebuilt even when parsing stops part way, keeping the rows
	 * parsed before the error.
	 */
	@Override
	public void onResponse(Object responseObj,RequestType type) 
	{
		JSONObject response = (JSONObject) responseObj;
		try 
		{			
			JSONObject servingSizes = response.getJSONObject("server_response");

			JSONArray array = servingSizes.getJSONArray("servingSizes");
			
			JsonItemParser parser = new JsonItemParser(DatabaseUpgrader.database);
			for (int a=0; a<array.length(); a++)
			{
				parser.parseItem(array.getJSONObject(a),0);
				
			}				
		} catch (JSONException e) {
			
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	refreshServingList();		
	}
	
}
