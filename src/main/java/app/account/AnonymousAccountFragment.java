/*
 * Shows a full-screen notice asking the user to pick an anonymous username. Its register button
 * hands off to the registration screen, and its login button is hidden. onCreateView inflates the
 * view and keeps it in rootView, so onStart can wire the buttons once the view exists. onCreate
 * hides the host activity's action bar and asks for an options menu, which onCreateOptionsMenu
 * then empties, so no menu items appear.
 */
package app.account;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.diary.ScreenFragment;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class AnonymousAccountFragment extends ScreenFragment {
    /**
     * Starts null unless the creator assigns it. The register listener passes it unchanged to the
     * activity's showRegistration.
     */
    public UserSettings account;
    private View rootView;

    @Override
    public void onStart() {
        // Buttons are wired here rather than at inflation. This relies on onCreateView having
        // already set rootView, which holds because it runs before onStart.
        super.onStart();
        ((Button) this.rootView.findViewById(R.id.registerButton)).setOnClickListener(new AnonymousRegisterListener(this, this));
        ((Button) this.rootView.findViewById(R.id.loginButton)).setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the super call removes every item already in the menu, so this screen
        // shows none.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((MySymptomsActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_anonymous2, container, false);
        TextView textView = (TextView) this.rootView.findViewById(R.id.textView2);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the body is 16 scaled pixels and follows the
        // user's font-size setting.
        textView.setTextSize(2, 16.0f);
        // Html.fromHtml turns the inline tags into styled spans. The same text also appears in
        // IntroAnonymousFragment and in RegistrationFragment.showWhyAnonymous, so a wording change
        // must be made in all three.
        textView.setText(Html.fromHtml("Please <b><i>do not</b></i> use your real name for your account username - instead use an <b>anonymous</b> username to protect your privacy.<br /><br />For example: <font color=\"#E67856\"><i>blackcat5</i></font> or perhaps <font color=\"#E67856\"><i>greentea42</i></font><br /><br />This means that, in the unlikely event of our systems being hacked, your identity would be protected.<br /><br />Of course, like any cloud service, we take all reasonable security precautions to protect your data. But that's no guarantee!<br /><br />To help pick a username, simply request one by tapping <b><i>Request</b></i> on the registration page.<br /><br /><font color=\"#E67856\"><i><b>Please note that anonymous usernames are part of the terms and conditions for using mySymptoms.</i></b>"));
        return this.rootView;
    }
}
