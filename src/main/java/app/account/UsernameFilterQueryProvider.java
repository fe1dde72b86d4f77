package app.account;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import app.db.DatabaseUpgrader;
import app.db.dao.UserStore;

import com.teldanex.mysymptoms.SessionManager;

class UsernameFilterQueryProvider implements FilterQueryProvider {
    UsernameFilterQueryProvider(LoginFragment loginFragment) {
    }

    @Override
    public Cursor runQuery(CharSequence charSequence) {
        String str = null;
        // Null text gives a null selection. Typed text becomes a prefix match, e.g. ab gives
        // username LIKE "ab%".
        if (charSequence != null) {
            // double quotes in the typed text are escaped so they cannot end the quoted pattern
            str = "username LIKE \"" + charSequence.toString().replace("\"", "\"\"") + "%\"";
        }
        return new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryUserCursor(str);
    }
}
