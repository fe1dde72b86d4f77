/*
 * Each request goes through Handler.handle, which strips trailing slashes from the path, decodes
 * the query, reads the body and calls route while holding this CloudServer's monitor, so request
 * handling and the synchronized operator and test methods run one at a time over the shared maps.
 * route picks a handler by path and method. The reset request is matched before the /private
 * check, so it needs no credentials; every other /private path first resolves the Basic header
 * through authenticate, and routePrivate then receives the lower-cased account name. A handler
 * that throws is answered with 500 and the exception text, and a reply with no body is sent with
 * no content length. push gives each accepted record a time from nextStamp, which rises by at
 * least one on every call. Because of that, pull's strictly-later filter on ifModifiedSince and
 * its sort by lastModified let a client page through the changes with offset and maxResults.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the diary's cloud server, which can't be had: a small working server on the
 * JDK's HTTP server, on a free localhost port. It serves the paths the app calls, stores in memory
 * what it is sent and answers from what it stores:
 * <ul>
 * <li>accounts: POST /public/register (register), GET /public/register (suggest a free anonymous
 * user name), GET /private/account (log in), PUT /private/account (change password), DELETE
 * /private/account (delete the account and all its records), POST
 * /private/account/{name}/resetpasswordrequest (record a password reset request);</li>
 * <li>sync: GET /private/status (newest time of each record type), POST and GET
 * /private/{config,symptom,item,servingsize,event,outcome,analysisconfig} (push and pull), GET
 * /private/status/servicemessage/ and /private/status/usermessage/, POST
 * /private/status/errorreport/ and /private/status/diagnosticreport/;</li>
 * <li>the public item database: POST /public/item/ss/, GET and PUT /public/item/ss/{id}, GET
 * /public/item/search/, PUT /public/item/{incrementusage,upvote,downvote}/{id}, POST
 * /public/servingsize/, GET /public/servingsize/{item id}, POST /public/reporteditem/.</li>
 * </ul>
 * Passwords are held as the SHA-256 hex the app registers; /private requests are signed with Basic
 * authorization (user name:password) and refused with 401 otherwise. start() sets the system
 * property "mysymptoms.server" to the server's address, which points the app at it. Service and
 * user messages are posted with postServiceMessage and postUserMessage, as the server's operator
 * would, and giveStudy gives a user a research study; with no service message posted, the current
 * one is empty (id 0).
 */
public class CloudServer {

    /** The system property holding the address the app is to use instead of its own. */
    public static final String URL_PROPERTY = "mysymptoms.server";

    /** The record types of the sync, in push order, with the names /private/status gives them. */
    private static final String[][] TYPES = {
            {"config", "UserConfig"}, {"symptom", "Symptom"}, {"item", "Item"}, {"servingsize", "ServingSize"},
            {"event", "Event"}, {"outcome", "Outcome"}, {"analysisconfig", "AnalysisConfig"}};

    private static final String[] NAME_WORDS_1 = {"black", "green", "blue", "red", "silver", "golden", "quiet", "happy",
            "sunny", "misty", "amber", "coral"};
    private static final String[] NAME_WORDS_2 = {"cat", "tea", "fox", "owl", "river", "stone", "maple", "otter",
            "cloud", "pebble", "heron", "willow"};

    private HttpServer http;
    private final Random random = new Random();
    private long lastStamp = 0;
    private int nextMessageId = 1;

    // user name (lower case) -> {"username", "password" (SHA-256 hex), "created"}
    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    // user name -> record type -> id -> record
    private final Map<String, Map<String, Map<String, JSONObject>>> records = new HashMap<String, Map<String, Map<String, JSONObject>>>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> servingSizes = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> reportedItems = new ArrayList<JSONObject>();
    private final List<JSONObject> resetRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> errorReports = new ArrayList<JSONObject>();
    private final List<JSONObject> diagnosticReports = new ArrayList<JSONObject>();
    private final List<JSONObject> serviceMessages = new ArrayList<JSONObject>();
    // user name -> messages not yet fetched
    private final Map<String, List<JSONObject>> userMessages = new HashMap<String, List<JSONObject>>();

    /**
     * Starts a server on a free localhost port and points the app at it.
     */
    public static CloudServer start() throws IOException {
        CloudServer server = new CloudServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", new Handler(server));
        server.http.start();
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Stops the server; the app's own addresses apply again.
     */
    public void stop() {
        if (url().equals(System.getProperty(URL_PROPERTY))) {
            System.clearProperty(URL_PROPERTY);
        }
        http.stop(0);
    }

    // ---------------------------------------------------------------------------------------
    // The operator's side and what tests look at
    // ---------------------------------------------------------------------------------------

    public synchronized void postServiceMessage(String message) throws JSONException {
        serviceMessages.add(new JSONObject().put("id", nextMessageId++).put("message", message));
    }

    public synchronized void postUserMessage(String username, String message) throws JSONException {
        List<JSONObject> queue = userMessages.get(username.toLowerCase());
        if (queue == null) {
            queue = new ArrayList<JSONObject>();
            userMessages.put(username.toLowerCase(), queue);
        }
        queue.add(new JSONObject().put("id", nextMessageId++).put("message", message));
    }

    /**
     * Gives the user a research study, not yet joined, as the operator does: it goes into the
     * "researchStudies" of the userAttribs of the user's stored config, which the next sync pulls.
     */
    public synchronized void giveStudy(String username, String name, String link) throws JSONException {
        JSONObject config = typeRecords(username.toLowerCase(), "config").values().iterator().next();
        JSONObject attribs = new JSONObject(config.getString("userAttribs"));
        JSONArray studies = attribs.has("researchStudies") ? attribs.getJSONArray("researchStudies") : new JSONArray();
        attribs.put("researchStudies", studies.put(new JSONObject().put("name", name).put("link", link).put("optInDate", 0).put("optOutDate", 0)));
        config.put("userAttribs", attribs.toString()).put("lastModified", nextStamp());
    }

    /** An account as registering it in the app makes it. */
    public synchronized void createAccount(String username, String password) throws Exception {
        accounts.put(username.toLowerCase(), new JSONObject().put("username", username.toLowerCase())
                .put("password", sha256(password)).put("created", System.currentTimeMillis()));
    }

    /** Whether the account's password is this one. */
    public synchronized boolean passwordIs(String username, String password) throws Exception {
        JSONObject account = accounts.get(username.toLowerCase());
        return account != null && account.getString("password").equals(sha256(password));
    }

    public synchronized boolean hasAccount(String username) {
        return accounts.containsKey(username.toLowerCase());
    }

    /** The records of this user and type ("event", "config", ...), as stored. */
    public synchronized List<JSONObject> records(String username, String type) {
        return new ArrayList<JSONObject>(typeRecords(username.toLowerCase(), type).values());
    }

    public synchronized List<JSONObject> items() {
        return new ArrayList<JSONObject>(items.values());
    }

    public synchronized List<JSONObject> servingSizes() {
        return new ArrayList<JSONObject>(servingSizes.values());
    }

    public synchronized List<JSONObject> reportedItems() {
        return new ArrayList<JSONObject>(reportedItems);
    }

    public synchronized List<JSONObject> resetRequests() {
        return new ArrayList<JSONObject>(resetRequests);
    }

    public synchronized List<JSONObject> errorReports() {
        return new ArrayList<JSONObject>(errorReports);
    }

    public synchronized List<JSONObject> diagnosticReports() {
        return new ArrayList<JSONObject>(diagnosticReports);
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    /** An answer: the HTTP status and the JSON body. */
    static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply reply(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("message", message));
    }

    static class Handler implements HttpHandler {
        private final CloudServer server;

        Handler(CloudServer server) {
            this.server = server;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                String path = exchange.getRequestURI().getPath();
                while (path.length() > 1 && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String body = readBody(exchange.getRequestBody());
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (server) {
                    reply = server.route(exchange.getRequestMethod(), path, query, body, auth);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    reply = reply(500, "Server error: " + e);
                } catch (JSONException e2) {
                    reply = new Reply(500, null);
                }
            }
            byte[] out = reply.body == null ? new byte[0] : reply.body.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    Reply route(String method, String path, Map<String, String> query, String body, String auth) throws Exception {
        String[] parts = path.substring(1).split("/");

        if (path.equals("/public/register")) {
            return method.equals("POST") ? register(new JSONObject(body)) : suggestName();
        }
        if (parts.length == 4 && path.startsWith("/private/account/") && parts[3].equals("resetpasswordrequest")
                && method.equals("POST")) {
            return resetPasswordRequest(parts[2], body);
        }
        if (path.startsWith("/private")) {
            String user = authenticate(auth);
            if (user == null) {
                return reply(401, "Incorrect username or password");
            }
            return routePrivate(user, method, path, parts, query, body);
        }
        if (path.startsWith("/public/item/ss")) {
            if (parts.length == 3 && method.equals("POST")) {
                return createItem(new JSONObject(body));
            } else if (parts.length == 4 && method.equals("GET")) {
                return getItem(parts[3]);
            } else if (parts.length == 4 && method.equals("PUT")) {
                return updateItem(parts[3], new JSONObject(body));
            }
        }
        if (path.equals("/public/item/search") && method.equals("GET")) {
            return searchItems(query);
        }
        if (parts.length == 4 && parts[0].equals("public") && parts[1].equals("item") && method.equals("PUT")) {
            return countOnItem(parts[2], parts[3]);
        }
        if (path.startsWith("/public/servingsize")) {
            if (parts.length == 2 && method.equals("POST")) {
                JSONObject size = new JSONObject(body);
                servingSizes.put(size.getString("id"), size);
                return new Reply(200, new JSONObject().put("id", size.getString("id")));
            } else if (parts.length == 3 && method.equals("GET")) {
                JSONArray sizes = new JSONArray();
                for (JSONObject size : servingSizes.values()) {
                    if (parts[2].equals(size.optString("item"))) {
                        sizes.put(size);
                    }
                }
                return new Reply(200, new JSONObject().put("servingSizes", sizes));
            }
        }
        if (path.equals("/public/reporteditem") && method.equals("POST")) {
            JSONObject report = new JSONObject(body);
            report.put("reportTime", System.currentTimeMillis());
            reportedItems.add(report);
            return reply(200, "Thank you for reporting this item");
        }
        return reply(404, "Not found: " + method + " " + path);
    }

    private Reply routePrivate(String user, String method, String path, String[] parts, Map<String, String> query,
            String body) throws Exception {
        if (path.equals("/private/account")) {
            if (method.equals("GET")) {
                JSONObject account = accounts.get(user);
                return new Reply(200, new JSONObject().put("username", account.getString("username"))
                        .put("created", account.getLong("created")));
            } else if (method.equals("PUT")) {
                String hash = new JSONObject(body).optString("password", "");
                if (!hash.matches("[0-9a-f]{64}")) {
                    return reply(400, "The password was not sent as expected");
                }
                accounts.get(user).put("password", hash);
                return reply(200, "Password changed");
            } else if (method.equals("DELETE")) {
                accounts.remove(user);
                records.remove(user);
                userMessages.remove(user);
                return reply(200, "Account deleted");
            }
        }
        if (path.equals("/private/status") && method.equals("GET")) {
            JSONArray objects = new JSONArray();
            for (String[] type : TYPES) {
                long newest = -1;
                for (JSONObject record : typeRecords(user, type[0]).values()) {
                    newest = Math.max(newest, record.getLong("lastModified"));
                }
                objects.put(new JSONObject().put("key", type[1]).put("value", newest < 0 ? JSONObject.NULL : (Object) newest));
            }
            return new Reply(200, new JSONObject().put("objects", objects));
        }
        if (path.equals("/private/status/servicemessage") && method.equals("GET")) {
            JSONObject current = serviceMessages.isEmpty() ? new JSONObject().put("id", 0).put("message", "")
                    : serviceMessages.get(serviceMessages.size() - 1);
            return new Reply(200, new JSONObject().put("objects", new JSONArray().put(current)));
        }
        if (path.equals("/private/status/usermessage") && method.equals("GET")) {
            JSONArray objects = new JSONArray();
            List<JSONObject> queue = userMessages.get(user);
            if (queue != null && !queue.isEmpty()) {
                objects.put(queue.remove(0));
            }
            return new Reply(200, new JSONObject().put("objects", objects));
        }
        if (path.equals("/private/status/errorreport") && method.equals("POST")) {
            errorReports.add(new JSONObject(body).put("account", user));
            return reply(200, "Report received");
        }
        if (path.equals("/private/status/diagnosticreport") && method.equals("POST")) {
            diagnosticReports.add(new JSONObject(body).put("account", user));
            return reply(200, "Report received");
        }
        if (parts.length == 2 && typeName(parts[1]) != null) {
            if (method.equals("POST")) {
                return push(user, parts[1], new JSONObject(body));
            } else if (method.equals("GET")) {
                return pull(user, parts[1], query);
            }
        }
        return reply(404, "Not found: " + method + " " + path);
    }

    // ---------------------------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------------------------

    private Reply register(JSONObject request) throws Exception {
        String username = request.optString("username", "").toLowerCase();
        String hash = request.optString("password", "");
        if (!username.matches("[a-z0-9-]{6,20}")) {
            return reply(400, "Usernames must be between 6-20 characters long");
        }
        if (!hash.matches("[0-9a-f]{64}")) {
            return reply(400, "The password was not sent as expected");
        }
        if (accounts.containsKey(username)) {
            // the next free name made of this one and a number, if there is one that fits
            for (int i = 1; i < 1000; i++) {
                String next = username + i;
                if (next.length() <= 20 && !accounts.containsKey(next)) {
                    return reply(409, next);
                }
            }
            return reply(409, "Username already exists");
        }
        accounts.put(username, new JSONObject().put("username", username).put("password", hash)
                .put("created", System.currentTimeMillis()));
        return new Reply(200, new JSONObject().put("message", "Account created").put("username", username));
    }

    private Reply suggestName() throws JSONException {
        String name;
        do {
            name = NAME_WORDS_1[random.nextInt(NAME_WORDS_1.length)] + NAME_WORDS_2[random.nextInt(NAME_WORDS_2.length)]
                    + (1 + random.nextInt(99));
        } while (accounts.containsKey(name));
        return new Reply(200, new JSONObject().put("name", name));
    }

    private Reply resetPasswordRequest(String username, String body) throws JSONException {
        username = username.toLowerCase();
        if (!accounts.containsKey(username)) {
            return reply(404, "No such user");
        }
        JSONObject request = new JSONObject(body);
        request.put("username", username);
        request.put("requestTime", System.currentTimeMillis());
        resetRequests.add(request);
        return reply(200, "A password reset link has been sent");
    }

    /**
     * The account name of a valid Basic authorization, or null.
     */
    private String authenticate(String header) throws Exception {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String username = credentials.substring(0, colon).toLowerCase();
        JSONObject account = accounts.get(username);
        if (account == null || !account.getString("password").equals(sha256(credentials.substring(colon + 1)))) {
            return null;
        }
        return username;
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------------------------------

    private static String typeName(String type) {
        for (String[] t : TYPES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return null;
    }

    private Map<String, JSONObject> typeRecords(String user, String type) {
        Map<String, Map<String, JSONObject>> byType = records.get(user);
        if (byType == null) {
            byType = new HashMap<String, Map<String, JSONObject>>();
            records.put(user, byType);
        }
        Map<String, JSONObject> byId = byType.get(type);
        if (byId == null) {
            byId = new LinkedHashMap<String, JSONObject>();
            byType.put(type, byId);
        }
        return byId;
    }

    /** A server time for a stored record, later than every earlier one. */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /**
     * Stores each record sent, unless the stored one was changed after the sent one; the stored
     * record gets the server's time. Answers the stored records under "success" and the refused
     * ones under "error".
     */
    private Reply push(String user, String type, JSONObject request) throws JSONException {
        Map<String, JSONObject> stored = typeRecords(user, type);
        JSONArray objects = request.optJSONArray("objects");
        JSONArray success = new JSONArray();
        JSONArray error = new JSONArray();
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject record = objects.getJSONObject(i);
            String id = record.optString("id", null);
            if (id == null || record.isNull("id")) {
                error.put(new JSONObject().put("id", JSONObject.NULL).put("message", "A record has no id"));
                continue;
            }
            JSONObject existing = stored.get(id);
            if (existing != null && existing.getLong("lastModified") > record.optLong("lastModified", 0)) {
                error.put(new JSONObject().put("id", id).put("message", "A newer version exists on the server"));
                continue;
            }
            JSONObject copy = new JSONObject(record.toString());
            copy.put("lastModified", nextStamp());
            stored.put(id, copy);
            success.put(copy);
        }
        return new Reply(200, new JSONObject().put("success", success).put("error", error));
    }

    /**
     * The records changed after ifModifiedSince, oldest first, from offset, at most maxResults.
     */
    private Reply pull(String user, String type, Map<String, String> query) throws JSONException, ParseException {
        long since = -1;
        String sinceText = query.get("ifModifiedSince");
        if (sinceText != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            since = format.parse(sinceText).getTime();
        }
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : Integer.MAX_VALUE;

        List<JSONObject> changed = new ArrayList<JSONObject>();
        for (JSONObject record : typeRecords(user, type).values()) {
            if (record.getLong("lastModified") > since) {
                changed.add(record);
            }
        }
        Collections.sort(changed, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("lastModified"), b.optLong("lastModified"));
            }
        });
        JSONArray objects = new JSONArray();
        for (int i = offset; i < changed.size() && objects.length() < max; i++) {
            objects.put(changed.get(i));
        }
        return new Reply(200, new JSONObject().put("objects", objects));
    }

    // ---------------------------------------------------------------------------------------
    // The public item database
    // ---------------------------------------------------------------------------------------

    private static boolean sameText(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Stores a new item; an item with this id, or another with the same name, brand and category,
     * is a duplicate (409, DUPLICATE_OBJECT, with the stored item's id).
     */
    private Reply createItem(JSONObject item) throws JSONException {
        String id = item.getString("id");
        JSONObject duplicate = items.get(id);
        if (duplicate == null) {
            for (JSONObject stored : items.values()) {
                if (!stored.optBoolean("deleted") && sameText(text(stored, "name"), text(item, "name"))
                        && sameText(text(stored, "brand"), text(item, "brand"))
                        && stored.optLong("category") == item.optLong("category")) {
                    duplicate = stored;
                    break;
                }
            }
        }
        if (duplicate != null) {
            return new Reply(409, new JSONObject().put("code", "DUPLICATE_OBJECT")
                    .put("existing_item_id", duplicate.getString("id")).put("message", "The item already exists"));
        }
        JSONObject copy = new JSONObject(item.toString());
        if (!copy.has("createdAt")) {
            copy.put("createdAt", System.currentTimeMillis());
        }
        if (!copy.has("accuracy")) {
            copy.put("accuracy", 0);
        }
        if (!copy.has("usage")) {
            copy.put("usage", 0);
        }
        items.put(id, copy);
        return new Reply(200, new JSONObject().put("id", id));
    }

    /**
     * The stored item, each ingredient's child id and its base item's id replaced by the stored
     * item.
     */
    private Reply getItem(String id) throws JSONException {
        JSONObject item = items.get(id);
        if (item == null) {
            return reply(404, "Item not found");
        }
        return new Reply(200, withChildren(item, 0));
    }

    private JSONObject withChildren(JSONObject item, int depth) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        JSONArray ingredients = copy.optJSONArray("ingredients");
        for (int i = 0; ingredients != null && depth < 10 && i < ingredients.length(); i++) {
            JSONObject link = ingredients.optJSONObject(i);
            if (link != null && items.containsKey(link.optString("child"))) {
                link.put("child", withChildren(items.get(link.getString("child")), depth + 1));
            }
        }
        // The base item ("a kind of") goes out whole too; an entry naming no stored item is left out.
        JSONArray base = copy.optJSONArray("baseItem");
        if (base != null) {
            JSONArray bases = new JSONArray();
            for (int i = 0; depth < 10 && i < base.length(); i++) {
                JSONObject entry = base.optJSONObject(i);
                if (entry != null && items.containsKey(entry.optString("id"))) {
                    bases.put(withChildren(items.get(entry.getString("id")), depth + 1));
                }
            }
            copy.put("baseItem", bases);
        }
        return copy;
    }

    private Reply updateItem(String id, JSONObject changes) throws JSONException {
        JSONObject item = items.get(id);
        if (item == null) {
            return reply(404, "Item not found");
        }
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id")) {
                item.put(key, changes.get(key));
            }
        }
        return new Reply(200, new JSONObject().put("id", id));
    }

    /** incrementusage, upvote or downvote on an item. */
    private Reply countOnItem(String what, String id) throws JSONException {
        JSONObject item = items.get(id);
        if (item == null) {
            return reply(404, "Item not found");
        }
        String counter = what.equals("incrementusage") ? "usage" : what.equals("upvote") ? "upvotes"
                : what.equals("downvote") ? "downvotes" : null;
        if (counter == null) {
            return reply(404, "Not found: " + what);
        }
        item.put(counter, item.optInt(counter) + 1);
        return new Reply(200, new JSONObject().put("id", id).put(counter, item.getInt(counter)));
    }

    /**
     * Items of the category whose name holds q (or whose barcode is q), most used first.
     */
    private Reply searchItems(Map<String, String> query) throws JSONException {
        String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
        String category = query.get("category");
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 20;

        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : items.values()) {
            String name = text(item, "name");
            boolean matches = (name != null && name.toLowerCase().contains(q)) || q.equals(text(item, "barcode"));
            if (!item.optBoolean("deleted") && matches
                    && (category == null || String.valueOf(item.optLong("category")).equals(category))) {
                found.add(item);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = Integer.compare(b.optInt("usage"), a.optInt("usage"));
                return c != 0 ? c : a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });

        JSONArray results = new JSONArray();
        for (int i = offset; i < found.size() && results.length() < max; i++) {
            JSONObject item = found.get(i);
            String baseItemName = "";
            JSONArray base = item.optJSONArray("baseItem");
            if (base != null && base.length() > 0 && base.optJSONObject(0) != null) {
                JSONObject baseItem = items.get(base.optJSONObject(0).optString("id"));
                if (baseItem != null) {
                    baseItemName = baseItem.optString("name");
                }
            }
            results.put(new JSONObject().put("id", item.getString("id"))
                    .put("name", item.optString("name"))
                    .put("brand", item.isNull("brand") ? "" : item.optString("brand"))
                    .put("baseItemName", baseItemName)
                    .put("ingredientNames", item.isNull("ingredientNames") ? "" : item.optString("ingredientNames"))
                    .put("ingredientCount", item.optInt("ingredientCount"))
                    .put("usage", item.optInt("usage")));
        }
        return new Reply(200, new JSONObject().put("results", results));
    }

    // ---------------------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
