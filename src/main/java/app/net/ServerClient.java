package app.net;

import android.content.Context;
import android.os.AsyncTask;

import com.teldanex.mysymptoms.MySymptomsApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Looks items up in the cloud's public item database (MySymptomsApplication.cloudBaseUrl): a
 * search by name within a category, a page at a time, and the fetch of one item. Each request
 * runs off the main thread; the listener gets the answer on the main thread.
 */
public class ServerClient {
    private ServerResponseListener listener;
    /**
     * Kept by setQuery; search falls back to it when given no text of its own.
     */
    private String query;

    public ServerClient(Context context, ServerResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The query a search without its own text (null or empty) looks for, such as a scanned
     * barcode; it is looked up at once, in every category, and answered as an ITEM_SEARCH.
     */
    public void setQuery(String query) {
        this.query = query;
        // LinkedHashMap keeps the parameters in the query string in the order they are put.
        Map<String, String> params = new LinkedHashMap<String, String>();
        // A null query searches for the empty string.
        params.put("q", query == null ? "" : query);
        params.put("offset", "0");
        // The first page of 20, with no category parameter.
        params.put("maxResults", "20");
        // Each call starts its own task, so answers to several calls can arrive in any order.
        new RequestTask(listener, RequestType.ITEM_SEARCH, "/public/item/search/", params).execute();
    }

    /**
     * Asks for at most maxResults items from offset whose name holds the query, in the category;
     * the answer's "server_response" holds them under "results".
     */
    public void search(String query, long categoryId, int offset, int maxResults) {
        if (query == null || query.length() == 0) {
            query = this.query;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("q", query == null ? "" : query);
        params.put("category", String.valueOf(categoryId));
        params.put("offset", String.valueOf(offset));
        params.put("maxResults", String.valueOf(maxResults));
        new RequestTask(listener, RequestType.ITEM_SEARCH, "/public/item/search/", params).execute();
    }

    /**
     * Asks for the item with this uuid; the answer's "server_response" is the item.
     */
    public void requestItem(String uuid) {
        // The uuid goes into the path as it is, not URL-encoded; a null uuid puts the text "null"
        // there.
        new RequestTask(listener, RequestType.GET_ITEM, "/public/item/ss/" + uuid, null).execute();
    }

    /**
     * Static, so the task holds only the listener and not the ServerClient.
     */
    private static class RequestTask extends AsyncTask<Void, Void, JSONObject> {
        private ServerResponseListener listener;
        private RequestType type;
        private String path;
        private Map<String, String> params;

        RequestTask(ServerResponseListener listener, RequestType type, String path, Map<String, String> params) {
            this.listener = listener;
            this.type = type;
            this.path = path;
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(Void... unused) {
            try {
                // Public lookups are unsigned, so no user is given.
                return new ApiClient(null).getJson(MySymptomsApplication.cloudBaseUrl, path, false, params);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, a non-JSON answer included, reaches the listener as null.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (listener != null) {
                listener.onResponse(result, type);
            }
        }
    }
}
