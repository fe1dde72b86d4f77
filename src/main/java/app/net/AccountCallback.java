package app.net;

/**
 * Receives the answer to an account request (LoginTask, ResetPasswordTask) on the main thread.
 */
public interface AccountCallback {

    /**
     * For ResetPasswordTask the JSONObject from ApiClient ("http_statusCode", "server_response"),
     * or null when the request could not be made; for LoginTask a Boolean or the exception.
     */
    void onResponse(Object response);
}
