package app.net;

import android.content.Context;
import android.os.AsyncTask;

import app.model.IngestedRef;

import com.teldanex.mysymptoms.SessionManager;

import org.json.JSONObject;

/**
 * Sends one account request (register, request a user name, reset or change the password,
 * delete the account) off the main thread and hands the answer to the callback, if any, on the
 * main thread: the JSONObject from ApiClient, or null when the request could not be made or the
 * cloud refused the user name and password. Requests under /private are signed with the given
 * user, or else with the session's user name and password.
 */
public class ResetPasswordTask extends AsyncTask<ApiRequest, Void, JSONObject> {
    private AccountCallback callback;
    private IngestedRef user;

    public ResetPasswordTask(Context context, AccountCallback callback) {
        this(context, callback, null);
    }

    public ResetPasswordTask(Context context, AccountCallback callback, IngestedRef user) {
        this.callback = callback;
        this.user = user;
        // The session's tokens are read when the task is built, not when it runs.
        if (this.user == null) {
            this.user = new IngestedRef();
            this.user.subjectName = SessionManager.getInstance().getPrimaryToken();
            this.user.category = SessionManager.getInstance().getSecondaryToken();
        }
    }

    @Override
    protected JSONObject doInBackground(ApiRequest... requests) {
        // Only the first request is sent; calling execute with none throws here, outside the try.
        ApiRequest request = requests[0];
        ApiClient client = new ApiClient(user);
        boolean authenticate = request.url.startsWith("/private");
        try {
            if (request.method == HttpMethod.POST) {
                return client.postJson(request.baseUrl, request.url, request.body, authenticate);
            } else if (request.method == HttpMethod.PUT) {
                return client.putJson(request.baseUrl, request.url, request.body, authenticate);
            } else if (request.method == HttpMethod.DELETE) {
                return client.deleteJson(request.baseUrl, request.url, authenticate);
            }
            // GET and any other method, null included, fall through to here.
            return client.getJson(request.baseUrl, request.url, authenticate, null);
        } catch (Exception e) {
            e.printStackTrace();
            // AuthException ends here too, so a refused login and a failed connection both give
            // the callback null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (callback != null) {
            callback.onResponse(result);
        }
    }
}
