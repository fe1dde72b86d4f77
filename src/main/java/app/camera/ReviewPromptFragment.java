/*
 * Screen that asks the user to review the app, with No, Later and Review buttons. onCreate takes
 * the shared settings profile from the application and a config DAO over the upgrader's database.
 * onCreateView inflates the layout and sets the title. onStart then attaches one listener per
 * button. These listeners read and write userData and dataStore directly, so both must be set
 * before any button is pressed. Later moves the review trigger forward, Review sets it to -1 and
 * opens a store page.
 */
package app.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;

import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.model.Profile;

public class ReviewPromptFragment extends ScreenFragment {
    /**
     * This is the application's shared settings object, not a copy, so listener changes to it show
     * app-wide.
     */
    Profile userData;
    private View rootView;
    AppConfigDao dataStore;

    public void onStart() {
        super.onStart();
        // The buttons are wired in onStart, which runs after onCreateView has set rootView.
        Button noButton = (Button) rootView.findViewById(R.id.noButton);
        noButton.setOnClickListener(new ExitButtonListener(this));
        Button laterButton = (Button) rootView.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new LaterClickListener(this));
        Button reviewButton = (Button) rootView.findViewById(R.id.reviewButton);
        reviewButton.setOnClickListener(new ReviewClickListener(this));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.userData = MySymptomsApplication.getInstance().settings;
        this.dataStore = new AppConfigDao(DatabaseUpgrader.database);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared and nothing is inflated, so this screen shows no action items.
        menu.clear();
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_reviewprompt, container, false);
        trackScreen("ReviewPromptFragment");
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("Review");
        return rootView;
    }
}
