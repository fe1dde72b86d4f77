/*
 * Skip button handler for the upgrade notice. It saves the fragment's account locally, makes it
 * the current session, removes the notice fragment, and then reports the close to the main
 * activity with true.
 */
package app.account;

import androidx.fragment.app.FragmentTransaction;

import app.db.DatabaseUpgrader;
import app.db.dao.UserStore;

import com.teldanex.mysymptoms.SessionManager;

class LegacySkipClickListener implements android.view.View.OnClickListener {
    final LegacyUpgradeFragment fragment;

    LegacySkipClickListener(LegacyUpgradeFragment legacyUpgradeFragment) {
        this.fragment = legacyUpgradeFragment;
    }

    @Override
    public void onClick(android.view.View view) {
        // The fragment's account must be set before the click, since it is modified and saved here
        // without a null check.
        UserStore userStore = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        this.fragment.account.locale= "Your";
        userStore.saveUser(this.fragment.account);
        SessionManager.getInstance().setSession(this.fragment.account);
        FragmentTransaction transaction = this.fragment.activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this.fragment);
        transaction.commit();
        this.fragment.mainActivity.onUserMessageClosed(true, this.fragment.account);
    }
}
