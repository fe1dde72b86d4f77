package app.net;

import android.content.Context;
import android.os.AsyncTask;

import app.account.AuthException;
import app.model.IngestedRef;

import org.json.JSONObject;

/**
 * Checks a user name and password against the cloud (GET /private/account, signed with them) off
 * the main thread. The callback gets Boolean.TRUE when the cloud accepts them, the AuthException
 * when it refuses them, Boolean.FALSE for any other answer, or the exception when the cloud could
 * not be reached.
 */
public class LoginTask extends AsyncTask<Void, Void, Object> {
    private String baseUrl;
    private String password;
    private String username;
    private AccountCallback callback;

    public LoginTask(Context context, String baseUrl, String password, String username, AccountCallback callback) {
        this.baseUrl = baseUrl;
        this.password = password;
        this.username = username;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Built from the typed name and password, not from the session, so the check uses exactly
        // what was entered.
        IngestedRef user = new IngestedRef();
        user.subjectName = username;
        user.category = password;
        try {
            JSONObject response = new ApiClient(user).getJson(baseUrl, "/private/account", true, null);
            if (response.getInt("http_statusCode") == 200) {
                // Only 200 replaces the session; any other status, other 2xx included, gives FALSE
                // and leaves the session as it was.
                CloudSessionManager.getInstance().session = user;
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (AuthException e) {
            return e;
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onResponse(result);
        }
    }
}
