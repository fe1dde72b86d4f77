/*
 * Screen that lists research studies stored as a JSON array in the session's userAttribs and lets
 * the user opt in or out of each. loadStudies parses the array into the studies field and builds
 * one toggle row per study after a description row; onCheckedChanged edits the dates in that same
 * array in memory. Changes reach the session only when Done calls saveStudyOptions; Cancel leaves
 * without saving. The optInDate and optOutDate pair encodes membership: a toggle is on when
 * optInDate is positive and optOutDate is zero.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ReadOnlyName;
import com.teldanex.mysymptomsbase.rows.ResearchStudyRow;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearchStudiesFragment extends ScreenFragment implements CompoundButton.OnCheckedChangeListener, EventCallbacks, SeekBar.OnSeekBarChangeListener, ItemPickListener, AdapterView.OnItemSelectedListener {
    /**
     * Shared by loadStudies, onCheckedChanged and saveStudyOptions; null until loadStudies finds
     * the researchStudies key.
     */
    private JSONArray studies = null;
    private View rootView;
    private ListView listView;

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle("Research Studies");
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ImageView)rootView.findViewById(R.id.infoButton)).setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Replaces any inherited items with the settings menu, which supplies the done and cancel
        // items handled below.
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MySymptomsActivity activity = (MySymptomsActivity) this.getActivity();

        if (item.getItemId() == R.id.done) {
            // Save before popping so the edited studies are written while this fragment still
            // holds them.
            this.saveStudyOptions();
            activity.hideKeyboardAndPop();
            return true;
        } else if (item.getItemId() == R.id.cancel) {
            // Cancel drops the in-memory edits; since studies came from a fresh parse of the
            // userAttribs string, the session keeps its previous value.
            activity.hideKeyboardAndPop();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    private void saveStudyOptions() {
        UserSettings setting = SessionManager.getInstance().getSession();

        try {
            // Parses the string fresh and replaces only the researchStudies entry, leaving other
            // attributes as they were.
            JSONObject userAttribsJson = new JSONObject(setting.userAttribs);
            // Written only when studies were loaded and the key still exists, so a failed load
            // never adds the key.
            if (this.studies != null && userAttribsJson.has("researchStudies")) {
                userAttribsJson.put("researchStudies", this.studies);
                setting.userAttribs = userAttribsJson.toString();
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // Saved even when parsing failed, in which case userAttribs is unchanged.
        SessionManager.getInstance().saveSession(setting);

        // Sync is requested only when the session's dataOptedIn flag is set.
        if (setting.dataOptedIn) {
            MySymptomsApplication.getInstance().requestSync();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button's view id is taken as the study index, so it must equal the index each
        // ResearchStudyRow was built with in loadStudies.
        int studyIndex = buttonView.getId();

        // Ids at or beyond the array length are ignored.
        if (studyIndex < studies.length()) {
            try {
                JSONObject study = studies.getJSONObject(studyIndex);

                if (isChecked) {
                    // Opting in stamps the current time in milliseconds and clears optOutDate to
                    // 0, which makes loadStudies show the toggle on next time.
                    study.put("optInDate", new Date().getTime());
                    study.put("optOutDate", 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setTitle(study.getString("name"));
                    builder.setMessage("Thanks for joining the study.\n\nWe are extremely grateful and appreciate your contribution!")
                            .setCancelable(false)
                            .setNegativeButton("Close", new JoinCloseListener(this));

                    // show() must come first: the message TextView is only found after the dialog
                    // has been shown.
                    AlertDialog alert11 = builder.show();
                    TextView messageText = (TextView) alert11.findViewById(android.R.id.message);
                    Linkify.addLinks(messageText, Linkify.ALL);
                    messageText.setGravity(Gravity.LEFT);

                    alert11.show();
                } else {
                    // Opting out keeps optInDate and stamps optOutDate, so optOutDate is nonzero
                    // and the toggle loads off.
                    study.put("optOutDate", new Date().getTime());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setTitle(study.getString("name"));
                    builder.setMessage("We're sorry to see you leave the study, and wish to thank you for your contribution.")
                            .setCancelable(false)
                            .setNegativeButton("Close", new LeaveCloseListener(this));

                    AlertDialog alert11 = builder.show();
                    TextView messageText = (TextView) alert11.findViewById(android.R.id.message);
                    Linkify.addLinks(messageText, Linkify.ALL);
                    messageText.setGravity(Gravity.LEFT);

                    alert11.show();
                }

                // study is the object already held in the array, so this put replaces it with
                // itself; the edit stays in memory until saveStudyOptions.
                studies.put(studyIndex, study);
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_list, container, false);
        trackScreen("ResearchStudiesFragment");

        this.listView = (ListView)this.rootView.findViewById(R.id.sl_list);
        loadStudies();

        return this.rootView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void selectIndex(int row) {
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void updateField(String field, String value) {
    }

    @Override
    public boolean hasValue(String value) {
        return false;
    }

    @Override
    public void selectBrand(String brand) {
    }

    @Override
    public boolean isDuplicate(String value) {
        return false;
    }

    @Override
    public void onValue(Object value, String remoteMethod) {
    }

    @Override
    public void selectValue(String value) {
    }

    @Override
    public void triggerAction(DialogAction action) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void loadStudies() {
        UserSettings setting = SessionManager.getInstance().getSession();

        ArrayList items = new ArrayList();
        // The description row is always item 0, so study i sits at list position i + 1.
        com.teldanex.mysymptomsbase.rows.ReadOnlyName description = new ReadOnlyName("The following list of research studies can be opted in/out of at any time.\n\nA web link provides information for each study.\n\nThank you for your support.\n\nPlease note that your username and any diary notes are removed from your data in all research studies - your data is completely anonymized.\n");
        items.add(description);

        boolean canJoin = false;

        String locale = setting.locale;
        // Joining requires a locale longer than five characters and a time zone; e.g. a
        // five-character locale such as en_GB fails the check.
        if (locale != null && locale.length() > 5 && setting.timeZone != null) {
            canJoin = true;
        }

        // When research is disabled or joining is not allowed, studies is not loaded and only the
        // description row is shown.
        if (!MySymptomsApplication.researchDisabled && canJoin) {

            try {
                JSONObject userAttribsJson = new JSONObject(setting.userAttribs);
                if (userAttribsJson.has("researchStudies")) {
                    this.studies = userAttribsJson.getJSONArray("researchStudies");

                    // A JSONException on any study, such as a missing date key, stops the loop;
                    // rows added before it are kept.
                    for (int index = 0; index < this.studies.length(); index++) {
                        JSONObject study = this.studies.getJSONObject(index);

                        String studyName = study.getString("name");
                        String link = "<a href='" + study.getString("link") + "'>Study info website</a>";
                        Long optInDate = study.getLong("optInDate");
                        Long optOutDate = study.getLong("optOutDate");

                        // E.g. optInDate 5 with optOutDate 0 gives on; optInDate 5 with optOutDate
                        // 9 gives off; optInDate 0 gives off.
                        boolean toggleOn = optInDate > 0L && optOutDate == 0L;

                        com.teldanex.mysymptomsbase.rows.ResearchStudyRow studyRow = new ResearchStudyRow(studyName, link, toggleOn, this, index);
                        items.add(studyRow);
                    }

                }
            } catch (JSONException e) { e.printStackTrace(); }
        }

        TextView footerView = new TextView(this.getActivity());
        float dpoint = this.getResources().getDisplayMetrics().density;
        // 15 dp converted to pixels and truncated; at density 2.0 the footer is 30 px tall.
        int height = ((int) (15 * dpoint));
        footerView.setHeight(height);
        footerView.setOnClickListener(null);
        // Added before setAdapter, which older platform releases require for footers.
        this.listView.addFooterView(footerView);

        int[] colourizeFields = {5};
        RowAdapter2 adapter = new RowAdapter2(this.getActivity(), this, items, colourizeFields);
        listView.setAdapter(adapter);
    }

}
