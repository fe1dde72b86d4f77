/*
 * When a username suggestion is picked, looks that user up on the device. If this is the user
 * whose id was last written to the profile's revision and whose keep-logged-in choice was saved as
 * 1, the remember-username and keep boxes are ticked and the stored password is filled in;
 * otherwise both boxes are unticked. The profile is the one LoginFragment loaded.
 */
package app.account;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import app.db.DatabaseUpgrader;
import app.db.dao.UserStore;
import app.model.Profile;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

class UsernameSuggestionClickListener implements AdapterView.OnItemClickListener {
    final CheckBox keepBox;
    final LoginFragment loginFragment;
    final EditText passwordField;
    final Profile profile;
    final CheckBox usernameBox;

    UsernameSuggestionClickListener(LoginFragment loginFragment, Profile profile, CheckBox usernameCheckBox, CheckBox keepCheckBox, EditText editText) {
        this.loginFragment = loginFragment;
        this.profile = profile;
        this.usernameBox = usernameCheckBox;
        this.keepBox = keepCheckBox;
        this.passwordField = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Reads the field instead of the clicked row because the cursor converter has already
        // placed the picked username there.
        String username = this.loginFragment.usernameField.getText().toString();
        UserStore userStore = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        UserSettings userSettings = userStore.findByUsername(username);

        // Example: with profile.revision 7, a user with id 7 and reminderMinute 1 ticks both boxes
        // and fills the password; id 8 or reminderMinute 0 clears the boxes instead.
        if (userSettings.id == this.profile.revision  && userSettings.reminderMinute==1) {
            this.usernameBox.setChecked(true);
            this.keepBox.setChecked(true);
            this.passwordField.setText(userSettings.timeZone);
            return;
        }
        this.usernameBox.setChecked(false);
        this.keepBox.setChecked(false);
    }
}
