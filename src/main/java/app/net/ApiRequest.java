package app.net;

import java.io.Serializable;

/**
 * One request to the cloud: the server's base URL, the path under it, the verb and the JSON body.
 * It travels in an Intent, so it is Serializable. A silent request shows no error to the user.
 */
public class ApiRequest implements Serializable {
    public RequestType type;
    public String baseUrl;
    /**
     * A path appended to baseUrl; ResetPasswordTask signs the request when it starts with
     * /private.
     */
    public String url;
    public HttpMethod method;
    public String body;
    public boolean silent;

    public ApiRequest(RequestType type, String baseUrl, String url, HttpMethod method, String body, boolean silent) {
        this.type = type;
        this.baseUrl = baseUrl;
        this.url = url;
        this.method = method;
        this.body = body;
        this.silent = silent;
    }
}
