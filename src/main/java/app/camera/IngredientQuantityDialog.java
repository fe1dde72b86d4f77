/*
 * Dialog fragment that lets the user enter an ingredient amount and a serving-size unit, then
 * passes the ingested uuid, the chosen serving-size uuid and the amount to a FloatValueListener.
 * The amount can be typed into the text field or built from a whole-number picker and an eighths
 * picker, whose changes are written into the field as text; saveQuantity parses that text, so the
 * field holds the value that is saved. onCreateView loads the passed-in serving size and takes the
 * starting measure system and type from it. refreshUnits then fills the unit picker from
 * ServingSizeDao queries filtered by type, system and device country. Button handlers change
 * isPercentage, measureSystem or measureType and call refreshUnits again, and saveQuantity maps
 * the picker index back into unitOptions, so the list and the picker labels must keep the same
 * order.
 */
package app.camera;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import app.db.DatabaseUpgrader;
import app.db.dao.ServingSizeDao;
import app.model.FoodItem;
import app.model.UserSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class IngredientQuantityDialog extends DialogFragment implements OnValueChangeListener {

    /**
     * Picker index i adds FRACTION_VALUES[i] to the whole part and shows FRACTION_LABELS[i], so
     * both arrays must keep eight entries in the same order to match the fraction picker's 0..7
     * range.
     */
    static final Double[] FRACTION_VALUES = {new Double(0), new Double(0.125), new Double(0.25), new Double(0.375), new Double(0.5), new Double(0.625), new Double(0.75), new Double(0.875)};
    private static final String[] FRACTION_LABELS = {"-", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8"};
    /**
     * Eleven labels for the digit picker's 0..10 range; index 0 shows a dash instead of zero.
     */
    private static final String[] DIGIT_LABELS = {"-", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Starting amount from the arguments; saveQuantity overwrites it with the parsed field text,
     * and a value of zero blocks saving.
     */
    float quantity = 0;
    EditText quantityField;
    NumberPicker digitPicker;
    NumberPicker fractionPicker;
    private ServingSizeDao database;
    private Button measureAButton;
    private Button measureBButton;
    private Button weightButton;
    private Button volumeButton;
    private Button percentageButton;
    private TextView percentageView;
    private ArrayList<FoodItem> systemOptions;
    private ArrayList<FoodItem> unitOptions;
    /**
     * Starts as the passed-in serving size; saveQuantity replaces it with the picked unit's uuid
     * or the percentage item's uuid before calling the listener.
     */
    private String servingSizeUuid = null;
    private String ingestedUuid;
    private View measureButtons;
    private NumberPicker unitPicker;
    private ArrayList<String> measureSystems;
    /**
     * After setup this holds "weight" or "volume"; measureSystem holds one of the measureSystems
     * entries, and isPercentage overrides both when set.
     */
    String measureType = null;
    String measureSystem = null;
    boolean isPercentage = false;
    private FloatValueListener listener;
    private FoodItem servingSize = null;
    
    /**
     * Lets only the first refreshUnits call restore the passed-in serving size in the unit picker;
     * later refreshes start at the "whole" entry, and a percentage refresh also clears it.
     */
    private boolean firstSetup = true;
    
    private boolean firstTimeHelp = true;
    ImageView helpView = null;

    public IngredientQuantityDialog() {
        new OnClickListener() {
            @Override public void onClick(View v) {
            }
        };
    }

    /**
     * Dismissing on pause means the dialog does not return after the activity pauses, and an
     * unsaved entry is dropped.
     */
    @Override
	public void onPause() {
		dismiss();
		super.onPause();
		
	}

	/**
	 * Stretches the dialog to full screen width with height fitted to content; getDialog is null
	 * when the fragment is not shown as a dialog.
	 */
	@Override
	public void onStart() {
	    super.onStart();
	    Dialog dialog = getDialog();
	    if (dialog != null) {
	        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    }
	}

	/**
	 * Reads the three argument keys as soon as the bundle arrives, so the fields are set before
	 * onCreateView uses them; the bundle must not be null, and a missing quantity reads as 0.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);		
		this.ingestedUuid = bundle.getString("ingestedUUID");
		this.servingSizeUuid = bundle.getString("servingSizeUUID");		
		this.quantity = bundle.getFloat("quantity");	
	}

    /**
     * Builds the amount from both pickers and writes it into the field; for example digit 2 with
     * fraction index 3 gives 2.375 and shows "2.375", and digit 1 with index 4 shows "1.5" because
     * "#.###" drops trailing zeros. Zero on both clears the field. A call that finds
     * suppressChange set only clears it and returns; otherwise it sets the flag and updates the
     * field.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if(this.suppressChange) {
            this.suppressChange = false;
            return;
        }
        this.suppressChange = true;

        float whole = digitPicker.getValue();
        int fraction = fractionPicker.getValue();
        double quantity = whole + this.FRACTION_VALUES[fraction];

        if (quantity > 0) {
            DecimalFormat df = new DecimalFormat("#.###");
            String quantityAsString = df.format(quantity);
            quantityField.setText(quantityAsString);
        } else {
            quantityField.setText(null);
        }
    }

    /**
     * Must be called before the user saves, because saveQuantity calls the listener with no null
     * check.
     */
    public void setQuantityListener(FloatValueListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_ingredient_quantity, container, false);

        getDialog().setTitle("Quantity");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Reads the shared database handle from DatabaseUpgrader; refreshUnits and saveQuantity
        // both query through this DAO.
        database = new ServingSizeDao(DatabaseUpgrader.database, SessionManager.createSessionStore());

        // Without a serving-size uuid, servingSize stays null and the setup below falls back to
        // weight and a default system.
        if (servingSizeUuid != null) {
            this.servingSize = database.findByUuid(servingSizeUuid);
        }

        ((TextView) rootView.findViewById((R.id.tb_title))).setText("Ingredient Quantity");

        Button save = (Button) rootView.findViewById(R.id.saveButton);
        save.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveQuantity();
            }
        });

        Button cancel = (Button) rootView.findViewById(R.id.exitButton);
        // The exit button also runs saveQuantity before dismissing; with a zero amount the toast
        // shows and the dialog still closes.
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveQuantity();
                getDialog().dismiss();
            }
        });

        digitPicker = (NumberPicker) rootView.findViewById(R.id.digitNumberPicker);
        // Wrapping is off so 10 does not roll over to 0, and blocking descendant focus keeps the
        // picker's inner text from being edited with the keyboard.
        digitPicker.setMaxValue(10);
        digitPicker.setMinValue(0);
        digitPicker.setDisplayedValues(DIGIT_LABELS);
        digitPicker.setWrapSelectorWheel(false);
        digitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        fractionPicker = (NumberPicker) rootView.findViewById(R.id.fractionNumberPicker);
        fractionPicker.setMaxValue(7);
        fractionPicker.setMinValue(0);
        fractionPicker.setDisplayedValues(FRACTION_LABELS);
        fractionPicker.setWrapSelectorWheel(false);
        fractionPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
       //scale the number pickers
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Width in density-independent pixels; for example 480 px at density 1.5 gives 320, which
        // falls into the scaled-down case.
        float width =  displaymetrics.widthPixels / displaymetrics.density;
        
        if (width <= 320) { //HVGA or less
        	digitPicker.setScaleX((float) 0.8);
            digitPicker.setScaleY((float) 0.8);
            fractionPicker.setScaleY((float) 0.8);
        	fractionPicker.setScaleX((float) 0.8);
        }
       
        // Splits the amount into picker positions, for example 2.375 gives digit 2 and fraction
        // 0.375 at index 3. Above 10.87 both pickers show zero while the field still shows the
        // full amount.
        if (this.quantity <= 10.87F) { //only quantities the pickers can show
            int digit = (int) this.quantity;
            double fractPart = ((double) this.quantity - digit);
            // indexOf compares with Double.equals, so only an exact eighth matches; any other
            // fractional part gives -1.
            int fraction = Arrays.asList(FRACTION_VALUES).indexOf(fractPart);
            digitPicker.setValue(digit);
            fractionPicker.setValue(fraction);
        } else {
            digitPicker.setValue(0);
            fractionPicker.setValue(0);
        }
        fractionPicker.setOnValueChangedListener(this);
        digitPicker.setOnValueChangedListener(this);

        percentageView = (TextView) rootView.findViewById(R.id.percentageTextView);
        measureButtons = rootView.findViewById(R.id.measureButtons);
        measureAButton = (Button) rootView.findViewById(R.id.measureAButton);
        measureBButton = (Button) rootView.findViewById(R.id.measureBButton);

        // Factory, non-base units for the device's country; uniqueSystems reduces them to distinct
        // system names in first-seen order.
        String whereLocale = "isfactory=1 AND isbase=0 AND countrycode='" + MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry() + "'";
        systemOptions = database.queryList(whereLocale);
        measureSystems = uniqueSystems(systemOptions);

        // Two or more systems label the A and B buttons with the first two, one system hides the
        // buttons, and none falls back to imperial and metric.
        if (measureSystems.size() > 1) {
            // Capitalises the first letter only, for example "metric" becomes "Metric".
            String systemA = measureSystems.get(0).substring(0, 1).toUpperCase() + measureSystems.get(0).substring(1);
            String systemB = measureSystems.get(1).substring(0, 1).toUpperCase() + measureSystems.get(1).substring(1);
            measureAButton.setText(systemA);
            measureBButton.setText(systemB);

            if (servingSize != null) {
                // A "whole" serving size has no real system, so the first system is used; a system
                // of "none" is also mapped to the first.
                if (servingSize.name.equalsIgnoreCase("whole")) {
                    measureSystem = measureSystems.get(0);
                } else {
                    measureSystem = servingSize.system;
                }
                if (measureSystem.equalsIgnoreCase("none")) {
                    measureSystem = measureSystems.get(0);
                }
            } else {
                measureSystem = measureSystems.get(0);
            }
        } else if (measureSystems.size() == 1) {
            measureButtons.setVisibility(View.GONE);
            measureAButton.setVisibility(View.GONE);
            measureBButton.setVisibility(View.GONE);
            measureSystem = measureSystems.get(0);
        } else {
            // Fallback pair so the A and B buttons still have systems to switch between; metric is
            // preselected.
            measureSystems = new ArrayList<>();
            measureSystems.add("imperial");
            measureSystems.add("metric");

            String systemA = "Imperial";
            String systemB = "Metric";
            measureAButton.setText(systemA);
            measureBButton.setText(systemB);

            measureSystem = "metric";

            if (servingSize != null && !this.servingSize.name.equalsIgnoreCase("whole")) {
                measureSystem = this.servingSize.system;
            }
        }

        // Each system button leaves percentage mode and rebuilds the unit list for the chosen
        // system.
        measureAButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isPercentage = false;
                measureSystem = measureSystems.get(0);
                refreshUnits();
            }
        });
        measureBButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isPercentage = false;
                measureSystem = measureSystems.get(1);
                refreshUnits();
            }
        });

        weightButton = (Button) rootView.findViewById(R.id.weightButton);
        volumeButton = (Button) rootView.findViewById(R.id.volumeButton);

        // The starting type follows the serving size; "whole" and a missing serving size both
        // start on weight.
        if (servingSize != null) {
            if (servingSize.name.equalsIgnoreCase("whole")) {
                measureType = "weight";
            } else {
                measureType = servingSize.type;
            }
        } else {
            measureType = "weight";
        }

        // A percentage serving size switches on percentage mode but keeps weight as the type, so
        // leaving percentage mode has a valid unit query.
        if (measureType.equalsIgnoreCase("percentage")) {
            isPercentage = true;
            measureType = "weight";
        }

        weightButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isPercentage = false;
                measureType = "weight";
                refreshUnits();
            }
        });
        volumeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isPercentage = false;
                measureType = "volume";
                refreshUnits();
            }
        });

        percentageButton = (Button) rootView.findViewById(R.id.percentageButton);

        percentageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isPercentage = true;
                refreshUnits();
            }
        });

        quantityField = (EditText) rootView.findViewById(R.id.qtyEditText);
        
        // Shows the starting amount in the same "#.###" form the pickers use; zero leaves the
        // field empty.
        if (this.quantity > 0) {
            DecimalFormat df = new DecimalFormat("#.###");
            String quantityAsString = df.format(this.quantity);
            quantityField.setText(quantityAsString);
        }
        quantityField.addTextChangedListener(new DecimalTextWatcher(this, quantityField));
        quantityField.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		quantityField.setCursorVisible(true);
        	}
        });
        // Done hides the cursor; returning false leaves the action unconsumed so the default Done
        // handling still runs.
        quantityField.setOnEditorActionListener(new OnEditorActionListener() {  
	         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	              if (actionId == EditorInfo.IME_ACTION_DONE) {
	                  //hide the cursor
	                  quantityField.setCursorVisible(false);
	                 return false;  
	              }  
	             return false;  
	         }  
	      });  
        quantityField.setCursorVisible(false);
        
        //help dialog
        helpView = (ImageView) rootView.findViewById(R.id.help_view);
        helpView.setVisibility(View.GONE);
        helpView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { 
            	helpView.setVisibility(View.GONE);
            }
        });
        
        // Shows the help overlay on the first visit only, based on a flag in the session's user
        // attributes JSON.
        try {
			//check if user has used the screen yet
			JSONObject userAttribsJson = new JSONObject(SessionManager.getInstance().getSession().userAttribs);
			JSONObject firstTimeJSONObject = userAttribsJson.getJSONObject("firstTime");
			// getBoolean throws JSONException when the key or the "firstTime" object is missing;
			// the catch then leaves the help hidden and saves nothing.
			firstTimeHelp = firstTimeJSONObject.getBoolean("firstTime_IngredientQuantityDialog");
			if (firstTimeHelp) {
				helpView.setVisibility(View.VISIBLE);
				//use shared user settings
				firstTimeJSONObject.put("firstTime_IngredientQuantityDialog", false);
				userAttribsJson.put("firstTime", firstTimeJSONObject);
				UserSettings userSettings;
				userSettings = SessionManager.getInstance().getSession();
				userSettings.userAttribs = userAttribsJson.toString();
				SessionManager.getInstance().saveSession(userSettings);
			}
		} catch (JSONException e1) {
		}

        unitPicker = (NumberPicker) rootView.findViewById(R.id.unitNumberPicker);
        //scale the number pickers
        if ( width <= 320 ) { //HVGA or less
        	unitPicker.setScaleX((float) 0.7);
            unitPicker.setScaleY((float) 0.7);
        }
        // Runs last because it touches every button, the percentage view and the unit picker,
        // which must all be found by now.
        refreshUnits();
        return rootView;
    }

    Boolean suppressChange = false;
    
    /**
     * Percentage mode hides the unit picker and selects only the percentage button. Otherwise it
     * marks the system and type buttons, queries units for the current type, system and country,
     * puts "whole" first and rebuilds the picker labels as "name (abbreviation)", for example
     * "whole (item)".
     */
    final void refreshUnits() {
        if (isPercentage) {
            firstSetup = false;
            unitPicker.setVisibility(View.INVISIBLE);
            percentageView.setVisibility(View.VISIBLE);
            percentageButton.setSelected(true);
            measureBButton.setSelected(false);
            measureAButton.setSelected(false);
            volumeButton.setSelected(false);
            weightButton.setSelected(false);
        } else {
            percentageButton.setSelected(false);
            unitPicker.setVisibility(View.VISIBLE);
            percentageView.setVisibility(View.INVISIBLE);

            if (measureSystems.size() > 1) {
                if (measureSystem.equalsIgnoreCase(measureSystems.get(0))) {
                    measureAButton.setSelected(true);
                    measureBButton.setSelected(false);
                } else {
                    measureAButton.setSelected(false);
                    measureBButton.setSelected(true);
                }
            }

            if (measureType.equalsIgnoreCase("weight")) {
                weightButton.setSelected(true);
                volumeButton.setSelected(false);
            } else {
                weightButton.setSelected(false);
                volumeButton.setSelected(true);
            }

            String locale = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry();
            String where = "type='" + this.measureType + "' AND system='" + this.measureSystem.toLowerCase() + "' AND isfactory=1 AND isbase=0 AND countrycode='" + locale + "'";
            unitOptions = database.queryList(where);

            // When the country has no units for this type and system, it retries with rows whose
            // countrycode is empty.
            if (unitOptions.size() == 0) {
                String backupWhere = "type='" + this.measureType + "' AND system='" + this.measureSystem.toLowerCase() + "' AND isfactory=1 AND isbase=0 AND countrycode=''";
                unitOptions = database.queryList(backupWhere);
            }

            //add in "whole" item option
            FoodItem wholeOption = new FoodItem();
            wholeOption.uuid = "c00351be-741b-4462-b3b4-9333aec2bac0";
            wholeOption.size = 1;
            wholeOption.name = "whole";
            wholeOption.abbreviation = "item";
            // Inserted at index 0, so picker index 0 is always "whole" whatever the type and
            // system.
            unitOptions.add(0, wholeOption);

            String[] unitOptionsDisplayVals = new String[unitOptions.size()];
            int displayVal = 0;
            for (FoodItem entry : unitOptions) {
                unitOptionsDisplayVals[displayVal] = entry.name + " (" + entry.abbreviation + ")";
                displayVal++;
            }
            // Clears the old labels first so the picker is not left holding the previous, possibly
            // shorter, label array while its range changes.
            unitPicker.setDisplayedValues(null);
            unitPicker.setMaxValue(unitOptionsDisplayVals.length - 1);
            unitPicker.setMinValue(0);
            unitPicker.setValue(0);
            unitPicker.setDisplayedValues(unitOptionsDisplayVals);
            unitPicker.setWrapSelectorWheel(false);
            unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            if (firstSetup) {
                firstSetup = false;
                if (this.servingSize != null) {
                    // Restores the passed-in unit once; indexOfUuid returns the list size when the
                    // uuid is not among the options.
                    int selectUnitIndex = indexOfUuid(unitOptions, this.servingSize.uuid);
                    unitPicker.setValue(selectUnitIndex);
                }
            }

        }
    }

    /**
     * Parses the field, rejects zero with a toast and keeps the dialog open, picks the
     * serving-size uuid for the current mode, then reports to the listener and dismisses.
     */
    final void saveQuantity() {
            try {
                // Accepts a comma as the decimal mark, so "2,5" gives 2.5; when parsing fails the
                // earlier quantity is kept.
                this.quantity = Float.parseFloat(quantityField.getText().toString().replaceAll(",", "."));
            } catch (Exception e) {
            }

            if (this.quantity == 0) {
                Toast.makeText(getActivity(), "Please select a quantity!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (isPercentage) {
                //look up the percentage serving size
                ArrayList<FoodItem> result = database.queryList("type='percentage' AND system='none' AND isfactory=1 AND isbase=1");
                if (result.size() > 0) {
                    servingSizeUuid = result.get(0).uuid;
                }
            } else {
                // The picker index maps straight into unitOptions, whose index 0 is the "whole"
                // entry.
                int unitPickerIndex = unitPicker.getValue();
                servingSizeUuid = unitOptions.get(unitPickerIndex).uuid;
            }

            this.listener.onValueChanged(this.ingestedUuid, this.servingSizeUuid, this.quantity);
            dismiss();
        }

    /**
     * Returns each distinct system once, in the order first seen, comparing with equals; the first
     * two become buttons A and B.
     */
    private ArrayList<String> uniqueSystems(ArrayList<FoodItem> records) {
        ArrayList<String> systems = new ArrayList<>();

        for (FoodItem record: records) {
            if (!systems.contains(record.system)) {
                systems.add(record.system);
            }
        }
        return systems;
    }
    /**
     * Case-insensitive uuid match returning the first position; with no match it returns the list
     * size, for example 4 for a four-entry list.
     */
    private int indexOfUuid(ArrayList<FoodItem> records, String uuid) {
        int i = 0;
        for (FoodItem record: records) {
            if (record.uuid.equalsIgnoreCase(uuid)) {
                return i;
            }
            i++;
        }
        return i;
    }
}
