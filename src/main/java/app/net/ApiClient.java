package app.net;

import android.util.Base64;

import app.account.AuthException;
import app.model.IngestedRef;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the cloud and waits for the answer, so it runs on a worker thread. The
 * answer is a JSONObject holding the HTTP status under "http_statusCode" and the body, if there is
 * one, under "server_response". Every status comes back this way, except a refused login on an
 * authenticated request, which throws AuthException. A body that is not a JSON object throws
 * ApiException; a failed connection throws IOException.
 */
public class ApiClient {

    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private IngestedRef user;

    // The user whose name and password sign authenticated requests.
    public ApiClient(IngestedRef user) {
        this.user = user;
    }

    /**
     * params, when not null, are added to the path as an encoded query string.
     */
    public JSONObject getJson(String baseUrl, String path, boolean authenticate, Map<String, String> params)
            throws IOException, JSONException, ApiException, AuthException {
        String query = path;
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder(path);
            // Joins with '&' when the path already has a query, else starts one with '?'. Example:
            // path /s?x=1 with q "a b" gives /s?x=1&q=a+b.
            sb.append(path.indexOf('?') < 0 ? '?' : '&');
            Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> e = i.next();
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                sb.append('=');
                // A null key or value throws NullPointerException from URLEncoder.
                sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                if (i.hasNext())
                    sb.append('&');
            }
            query = sb.toString();
        }
        return send("GET", baseUrl, query, null, authenticate);
    }

    public JSONObject postJson(String baseUrl, String path, String json, boolean authenticate)
            throws IOException, JSONException, ApiException, AuthException {
        return send("POST", baseUrl, path, json, authenticate);
    }

    public JSONObject putJson(String baseUrl, String path, String json, boolean authenticate)
            throws IOException, JSONException, ApiException, AuthException {
        return send("PUT", baseUrl, path, json, authenticate);
    }

    public JSONObject deleteJson(String baseUrl, String path, boolean authenticate)
            throws IOException, JSONException, ApiException, AuthException {
        return send("DELETE", baseUrl, path, null, authenticate);
    }

    /**
     * With authenticate set, the user's name and password go in a Basic Authorization header, and
     * a 401 answer throws AuthException.
     */
    private JSONObject send(String method, String baseUrl, String path, String json, boolean authenticate)
            throws IOException, JSONException, ApiException, AuthException {

        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();

        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");

            // With no user or no user name the request goes out unsigned, even when authenticate
            // is set; a null password is sent as empty.
            if (authenticate && user != null && user.subjectName != null) {
                String credentials = user.subjectName + ":" + (user.category == null ? "" : user.category);
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }

            if (json != null) {
                byte[] body = json.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length counts UTF-8 bytes, not characters, so it matches what out.write
                // sends.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();

            // Checked before the body is read. A 401 on an unsigned request comes back as an
            // ordinary answer with that status.
            if (authenticate && status == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw new AuthException("Incorrect username or password");

            // Statuses of 400 and up carry their body in the error stream, which can be null;
            // readBody then gives an empty string.
            String text = readBody(status < 400 ? conn.getInputStream() : conn.getErrorStream());

            JSONObject response = new JSONObject();
            response.put("http_statusCode", status);

            // A blank body leaves out "server_response", so callers must not assume it is there.
            if (text.trim().length() > 0) {
                try {
                    response.put("server_response", new JSONObject(text));
                } catch (JSONException e) {
                    // A JSON array or plain text also lands here, so such an error page throws
                    // ApiException and its status is only in the message.
                    throw new ApiException("Sorry - the cloud sent an answer that could not be read (HTTP " + status + ").");
                }
            }

            return response;

        } finally {
            // Runs on every exit, including the AuthException and ApiException throws.
            conn.disconnect();
        }
    }

    /**
     * A null stream reads as empty. Otherwise the stream is read to its end as UTF-8 and always
     * closed.
     */
    private static String readBody(InputStream in) throws IOException {
        if (in == null)
            return "";

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
