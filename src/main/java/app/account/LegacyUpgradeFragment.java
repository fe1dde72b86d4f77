/*
 * Full-screen upgrade notice offering account registration, with register and skip buttons.
 * onCreate hides the action bar, onCreateView blanks its title, and the options menu is cleared.
 * The public account, mainActivity and activity fields are not set here; whoever creates the
 * fragment must fill them before a button is pressed, because both button listeners read them.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.model.UserSettings;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class LegacyUpgradeFragment extends ScreenFragment {
    private View rootView;
    public androidx.fragment.app.FragmentActivity activity;
    /**
     * Starts as null; the register listener passes it on, and the skip listener edits, saves and
     * activates it.
     */
    public UserSettings account = null;
    public MySymptomsActivity mainActivity = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Removes items added by the activity or other fragments, so this screen shows no menu
        // actions.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Required so that onCreateOptionsMenu is called at all, which is where the menu is
        // cleared.
        setHasOptionsMenu(true);
        ((MySymptomsActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.screen_legacy, viewGroup, false);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((TextView) ((View) this.rootView).findViewById(R.id.legacyText)).setText("UPGRADE NOTICE\n\nPlease note that file backups have now been replaced by automatic cloud backups.\n\nWe've also introduced sync between devices so that you can use your diary across multiple Android devices.\n\nBoth of these new features require an account.\n\nWould you like to register?");
        ((Button) ((View) this.rootView).findViewById(R.id.registerButton)).setOnClickListener(new LegacyRegisterClickListener(this));
        ((Button) ((View) this.rootView).findViewById(R.id.skipButton)).setOnClickListener(new LegacySkipClickListener(this));
        return this.rootView;
    }
}
