/*
 * Lets the user report an item with a free-text comment. newInstance stores the item's id and
 * name, and onCreateView shows the name and wires the send button. submitReport builds a JSON
 * body, queues a POST through the application's sync manager, hides the keyboard and shows a
 * thank-you dialog. Closing that dialog calls back onRefresh, which pops this screen.
 */
package app.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.barcode.CameraErrorDialog;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

public class ReportItemFragment extends androidx.fragment.app.Fragment implements RefreshCallback {
	
	private String itemId, itemName;
	private EditText commentField;
	
	private View rootView;
	
	
	
	/**
	 * Create this fragment through the factory, because onCreateView reads itemName and
	 * submitReport reads itemId, and both are set only here.
	 */
	public static final ReportItemFragment newInstance(String itemId, String itemName) {
		ReportItemFragment f = new ReportItemFragment();
		f.itemId = itemId;
		f.itemName = itemName;
		return f;
	}
	

									
	final void submitReport() {
		// Send the report to the server
		String comment = commentField.getText().toString().trim();
		// Escape backslashes and quotes so the comment stays a valid JSON string
		comment = comment.replace("\\", "\\\\").replace("\"", "\\\"");
		// Backslashes are doubled before quotes and newlines are escaped, so the escapes added by
		// later passes are not doubled again; a line break becomes a backslash followed by n.
		comment = comment.replace("\n", "\\n");
		
		// Example: item abc with the comment Bad data gives {"item":"abc","comment":"Bad data"}.
		String itemdata = "{\"item\":\""+itemId+"\",\"comment\":\""+comment+"\"}";
		
		ApiRequest request = new ApiRequest(
				RequestType.REPORT_ITEM, 
				MySymptomsApplication.cloudBaseUrl,
				"/public/reporteditem/",
				HttpMethod.POST, 
				null, 
				true);
		
		// The request is queued rather than sent here, with the JSON body passed alongside it.
		MySymptomsApplication.getInstance().syncManager.enqueueRequest(request, itemdata, null);
		
		
		// Dismiss keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the comment field's window token, so the field must still be attached to the
		// window.
		imm.hideSoftInputFromWindow(commentField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		CameraErrorDialog dialog = CameraErrorDialog.newInstance();
		// When the dialog is closed, onRefresh is called through RefreshCallback.
		dialog.listener = this;
		dialog.message = "Thank you for reporting this item.";
		dialog.buttonText = "OK";
		dialog.show(getFragmentManager(), "");

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		// Shows the up arrow and sets the Report Item title each time the screen resumes.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Report Item");

	}
	
	
    @Override
    public void onRefresh() {
    	MySymptomsActivity activity = (MySymptomsActivity)getActivity();
		activity.hideKeyboardAndPop();
    }
	
    
    @Override
    public void onRefreshComplete() {
    }

	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items that other screens added; this screen adds none.
        menu.clear();
    }



	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.screen_report_item, container, false);
		
		TextView itemNameField = (TextView)rootView.findViewById(R.id.itemname);
		itemNameField.setText("Item: " + itemName);
		
		commentField = (EditText)rootView.findViewById(R.id.edittext);
		
		Button sendButton = (Button)rootView.findViewById(R.id.sendreport);
		sendButton.setOnClickListener(new ReportSendClickListener(this));
		
		return rootView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
}
