/*
 * Shows the review prompt screen with cancel, problem and review buttons. The layout is inflated
 * in onCreateView. onStart, which runs after it, attaches CloseActivityClickListener,
 * OpenReportIssueClickListener and ReviewButtonListener to those buttons by id. onResume shows the
 * up arrow and sets the title Review.
 */
package app.report.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class ReviewFragment extends ScreenFragment {
    private View rootView;

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Review");
    }

    @Override
    public void onStart() {
        super.onStart();
        ((Button) this.rootView.findViewById(R.id.cancelButton)).setOnClickListener(new CloseActivityClickListener(this));
        ((Button) this.rootView.findViewById(R.id.problemButton)).setOnClickListener(new OpenReportIssueClickListener(this));
        ((Button) this.rootView.findViewById(R.id.reviewButton)).setOnClickListener(new ReviewButtonListener(this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears the menu so no option items show; setHasOptionsMenu in onCreate makes this
        // callback run.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is stored because onStart looks up the buttons from it.
        this.rootView = inflater.inflate(R.layout.screen_review, container, false);
        trackScreen("ReviewFragment");
        return this.rootView;
    }
}
