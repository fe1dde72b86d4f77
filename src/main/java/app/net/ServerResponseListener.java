package app.net;

/**
 * Receives the answer to a ServerClient request on the main thread, with the type of the request
 * it answers.
 */
public interface ServerResponseListener {

    /**
     * response is the JSONObject from ApiClient ("http_statusCode", "server_response"), or null
     * when the request could not be made.
     */
    void onResponse(Object response, RequestType type);
}
