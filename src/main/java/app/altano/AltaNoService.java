/*
 * Runs cloud sync requests for ingested items on one background HandlerThread. enqueueRequest
 * posts a SendMessageTask, which packs the request into a Bundle and sends it to the static
 * handler, and ServiceMessageHandler then calls processRequest on this thread, which calls the API
 * and records the item's cloud status. A 409 duplicate reply moves the local item and the
 * references to it onto the server's id, and remembers the swap in replacedIds so that bodies of
 * requests still queued are rewritten. syncPending picks quarantined items whose dependencies are
 * already in the cloud and queues them for upload.
 */
package app.altano;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import app.net.ApiClient;
import app.net.ApiException;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.db.DatabaseUpgrader;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.model.BaseRecord;
import app.model.FoodItem;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.SyncStatus;

import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaNoService extends HandlerThread {
    private Context context;
    /**
     * Set in onLooperPrepared, so it stays null until the thread has started and its looper is
     * ready; enqueueRequest drops requests while it is null, and SendMessageTask and replaceIds
     * read it directly.
     */
    static Handler handler;
    /**
     * The three stores are bound to the session store taken at construction and are rebuilt by
     * syncPending.
     */
    private IngestedStore items;
    private IngestedLinkDao ingredients;
    private ServingSizeDao servings;
    /**
     * Maps a local uuid to the server id that replaced it; handleDuplicate fills it and replaceIds
     * applies it, both only from processRequest on this thread.
     */
    private HashMap replacedIds;

    public AltaNoService(Context context) {
        // Thread name plus priority 10, the value Android uses for background threads.
        super("AltaNoService", 10);
        this.context = context;
        IngestedRef sessionRef = SessionManager.createSessionStore();
        this.items = new IngestedStore(DatabaseUpgrader.database, sessionRef);
        this.servings = new ServingSizeDao(DatabaseUpgrader.database, sessionRef);
        this.ingredients = new IngestedLinkDao(DatabaseUpgrader.database, sessionRef);
        this.replacedIds = new HashMap();
    }

    // Lets the message handler run a request on this thread.
    static void dispatchRequest(AltaNoService service, Bundle data, int tries) {
        service.processRequest(data, tries);
    }

    /**
     * A link that is still connecting counts as available, so syncPending does not wait for it to
     * finish coming up.
     */
    private boolean isNetworkAvailable() {
        boolean available;
        // "connectivity" is the name Context uses for the ConnectivityManager service; a null
        // active network means there is no connection at all.
        NetworkInfo info = ((ConnectivityManager) this.context.getSystemService("connectivity")).getActiveNetworkInfo();
        if(info == null || !info.isConnectedOrConnecting()) {
            available = false;
        }
        else {
            available = true;
        }

        return available;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here because a Handler binds to the looper of the thread that builds it, and
        // that looper is only ready inside this callback.
        AltaNoService.handler = new ServiceMessageHandler(this);
        Log.i("AltaNoService", "Handler ready");
    }

    /**
     * Sends one queued request and turns the outcome into a cloud status for the item named by the
     * Bundle's uuid.
     */
    private void processRequest(Bundle data, int tries) {
        if(tries > 1) {
            return;
        }

        if(data == null) {
            return;
        }

        boolean isSilent = data.getBoolean("isSilent");
        ApiClient client = new ApiClient(new IngestedRef(SessionManager.getInstance().getSession()));
        String url = data.getString("url");
        int messageType = data.getInt("messageType");
        // messageType is the enum ordinal written by enqueueRequest, so this lookup depends on
        // both sides using the same RequestType order.
        RequestType type = RequestType.values()[messageType];

        try {
            JSONObject params = null;
            String json = null;
            // A GET returns an item definition that handleCreated stores locally; such requests
            // carry no uuid, so the status step below does nothing for them.
            if(type == RequestType.GET_ITEM) {
                params = client.getJson(MySymptomsApplication.cloudBaseUrl, url, false, null);
                this.handleCreated(params.getJSONObject("server_response"));
            }
            else if(type == RequestType.CREATE_ITEM) {
                // Ids replaced after earlier duplicates are swapped into the body before it is
                // sent.
                json = this.replaceIds(data.getString("json"));
                params = client.postJson(MySymptomsApplication.cloudBaseUrl, url, json, false);
            }
            else if(type == RequestType.UPDATE_ITEM) {
                json = this.replaceIds(data.getString("json"));
                params = client.putJson(MySymptomsApplication.cloudBaseUrl, url, json, false);
            }
            else if(type == RequestType.REPORT_ITEM) {
                json = this.replaceIds(data.getString("json"));
                // The REPORT_ITEM reply is not kept, so params stays null for this type.
                client.postJson(MySymptomsApplication.cloudBaseUrl, url, json, false);
            }

            // -1 means no reply was parsed; with it a REPORT_ITEM always ends in the LOCAL branch
            // below.
            int httpStatus = -1;
            if(params != null) {
                httpStatus = params.getInt("http_statusCode");
            }

            // Example: a CREATE_ITEM answered with 200 marks the item INCLOUD, a 409 runs the
            // duplicate merge and then marks INCLOUD, and any other status, such as 500, sets it
            // to LOCAL.
            if(type == RequestType.CREATE_ITEM && httpStatus == 200 && json != null) {
                this.markSyncStatus(data, SyncStatus.INCLOUD.ordinal());
            }
            else if(type == RequestType.UPDATE_ITEM && httpStatus == 200) {
                // successful update leaves the status unchanged
            }
            else if(httpStatus == 409) {
                // The merge runs first; markSyncStatus then looks the item up by the Bundle's
                // original uuid.
                this.handleDuplicate(data, params);
                this.markSyncStatus(data, SyncStatus.INCLOUD.ordinal());
            }
            else {
                this.markSyncStatus(data, SyncStatus.LOCAL.ordinal());
            }
        }
        catch(ApiException e) {
            // Both failure paths leave the item LOCAL; isSilent only decides whether the user sees
            // a toast.
            this.markSyncStatus(data, SyncStatus.LOCAL.ordinal());
            if(!isSilent) {
                String message = e.getMessage();

                Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e) {
            this.markSyncStatus(data, SyncStatus.LOCAL.ordinal());
            if(!isSilent) {
                Toast.makeText(this.context, "Sorry - couldn\'t connect to the cloud.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes syncStatus, a SyncStatus ordinal, to the stored item; requests queued without a uuid,
     * such as ingredient fetches, are ignored.
     */
    private void markSyncStatus(Bundle data, int syncStatus) {
        String uuid = data.getString("uuid");
        if(uuid == null) {
            return;
        }

        // The literal text "uuid", in any case, is skipped as well.
        if(uuid.equalsIgnoreCase("uuid")) {
            return;
        }

        IngestedItem item = this.items.findByUuid(uuid);
        if(item != null) {
            item.cloudStatus = syncStatus;
            this.items.updateInTransaction(item);
        }
    }

    // The server already holds this item: switch every local reference over to the server's id.
    private void handleDuplicate(Bundle data, JSONObject json) {
        if(json == null) {
            return;
        }

        try {
            JSONObject serverResponse = json.getJSONObject("server_response");
            if(serverResponse == null) {
                return;
            }

            // Only a reply whose code is DUPLICATE_OBJECT is merged; other codes change nothing,
            // and a body missing these keys throws into the outer catch, which also changes
            // nothing.
            String errorCode = serverResponse.getString("code");
            if(errorCode.equalsIgnoreCase("DUPLICATE_OBJECT")) {
                String uuid = data.getString("uuid");
                String existingItemId = serverResponse.getString("existing_item_id");
                BaseRecord item = this.items.findByUuid(uuid);
                if(item == null) {
                    return;
                }

                // Everything up to setTransactionSuccessful is one transaction: if a step throws,
                // endTransaction in the finally runs without success being set, so the database
                // rolls back and replacedIds is left as it was.
                DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);

                try {

                    Date now = new Date();
                    // A second lookup supplies the row that is inserted under the server id with
                    // revision 0 and deleted false, while item, from the first lookup, keeps the
                    // old uuid and is marked deleted.
                    BaseRecord newItem = this.items.findByUuid(uuid);
                    newItem.uuid = existingItemId;
                    newItem.revision = 0;
                    newItem.lastModified = new Date();
                    newItem.deleted = false;

                    this.items.insertItem(newItem);
                    item.revision = 0;
                    item.lastModified = new Date();
                    item.deleted = true;

                    this.items.updateRecord(item);

                    // The following updates repoint each column that can hold this item's uuid
                    // (favourites, scores, chart, ingestedchanges, both ends of ingestedtoingested
                    // and flattened, ingestedtoingestedtype, ingesteddetail, and the baseitem of
                    // other ingested rows) from the old uuid to existingItemId; each binds the new
                    // id first and the old one second.
                    StringBuilder sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("favourites");
                    sql.append(" SET ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("scores");
                    sql.append(" SET ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("chart");
                    sql.append(" SET ");
                    sql.append("ingested_uuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingested_uuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingestedchanges");
                    sql.append(" SET ");
                    sql.append("ingested_uuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingested_uuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingestedtoingested");
                    sql.append(" SET ");
                    sql.append("ingestedparentuuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingestedparentuuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingestedtoingested");
                    sql.append(" SET ");
                    sql.append("ingestedchilduuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingestedchilduuid");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("flattened");
                    sql.append(" SET ");
                    sql.append("ingestedparent_uuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingestedparent_uuid");
                    sql.append("==?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("flattened");
                    sql.append(" SET ");
                    sql.append("ingestedchild_uuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingestedchild_uuid");
                    sql.append("==?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingestedtoingestedtype");
                    sql.append(" SET ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingesteduuid");
                    sql.append("==?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingesteddetail");
                    sql.append(" SET ");
                    sql.append("ingesteduuid");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("ingesteduuid");
                    sql.append("==?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingested");
                    sql.append(" SET ");
                    sql.append("baseitem");
                    sql.append("=?");
                    sql.append(" WHERE ");
                    sql.append("baseitem");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId, uuid });

                    // These three stamps must run after the rewrites because their subqueries
                    // match on existingItemId, which the links only hold from this point; they set
                    // lastmodified to now in epoch milliseconds and syncstatus to 0 on parents
                    // that contain the item, items based on it, and events whose detail rows name
                    // it.
                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingested");
                    sql.append(" SET ");
                    sql.append("lastmodified");
                    sql.append(" = ");
                    sql.append(now.getTime());
                    sql.append(", ");
                    sql.append("syncstatus");
                    sql.append(" = 0");
                    sql.append(" WHERE ");
                    sql.append("uuid");
                    sql.append(" IN ");
                    sql.append("(SELECT ingestedparentuuid FROM ingestedtoingested WHERE ingestedchilduuid=?)");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingested");
                    sql.append(" SET ");
                    sql.append("lastmodified");
                    sql.append(" = ");
                    sql.append(now.getTime());
                    sql.append(", ");
                    sql.append("syncstatus");
                    sql.append(" = 0");
                    sql.append(" WHERE ");
                    sql.append("baseitem");
                    sql.append("=?");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId });

                    sql = new StringBuilder();
                    sql.append("UPDATE ");
                    sql.append("ingestedevent");
                    sql.append(" SET ");
                    sql.append("lastmodified");
                    sql.append(" = ");
                    sql.append(now.getTime());
                    sql.append(", ");
                    sql.append("syncstatus");
                    sql.append(" = 0");
                    sql.append(" WHERE ");
                    sql.append("uuid");
                    sql.append(" IN ");
                    sql.append("(SELECT ingestedevent_id FROM ingesteddetail WHERE ingesteduuid=?)");
                    DatabaseUpgrader.database.execSQL(sql.toString(), new Object[] { existingItemId });

                    DatabaseUpgrader.database.setTransactionSuccessful();
                    // Recorded only once setTransactionSuccessful has run, so a step that throws
                    // leaves no swap behind.
                    this.replacedIds.put(uuid, existingItemId);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    return;
                }
                finally {
                    DatabaseUpgrader.database.endTransaction();
                }
            }
        }
        catch(Exception e) {

        }
    }

    // Rewrites ids that were replaced by the server's ids in queued request bodies.
    private String replaceIds(String json) {
        // With no swaps recorded, the body goes out unchanged.
        if(this.replacedIds.size() == 0) {
            return json;
        }

        Iterator iterator = this.replacedIds.entrySet().iterator();
        while (iterator.hasNext()) {
             Map.Entry e = (Map.Entry) iterator.next();
             // replaceAll reads each old uuid as a regular expression and turns every occurrence
             // in the body into the server id, for example both a parent field and an ingredient
             // entry.
             json = json.replaceAll((String) e.getKey(), (String) e.getValue());
        }

        // Messages sent by SendMessageTask keep the default what of 0, so the swaps are dropped
        // only once no such request is waiting in the queue; until then, later bodies are
        // rewritten too.
        if(!AltaNoService.handler.hasMessages(0)) {
            this.replacedIds.clear();
        }

        return json;
    }

    /**
     * Queues the request in two hops: the posted SendMessageTask sends the Message that
     * processRequest handles, so the request runs after everything already queued. Requests made
     * before the handler exists are lost.
     */
    public void enqueueRequest(ApiRequest request, String body, String uuid) {
        String apiPath = request.url;
        int messageType = request.type.ordinal();
        boolean isSilent = request.silent;
        Handler h = AltaNoService.handler;
        if(h != null) {
            h.post(new SendMessageTask(this, uuid, isSilent, apiPath, messageType, body));
        }
    }

    /**
     * Stores an item received from a GET as SENT and links each ingredient uuid it lists to the
     * item; ingredients not yet stored locally trigger another GET whose reply comes back here, so
     * nested ingredients are fetched level by level.
     */
    private void handleCreated(Object response) throws JSONException {
        JSONObject json = (JSONObject)response;

        IngestedItem item = this.items.parseItem(json, 0);
        item.cloudStatus = SyncStatus.SENT.ordinal();
        this.items.insertInTransaction(item);
        // The ingredients array is read only when ingredientCount is positive; a count of 0 skips
        // it even if the array is present.
        if(item.ingredientCount > 0) {
            JSONArray ingredients = json.getJSONArray("ingredients");
            for(int i = 0; i < ingredients.length(); ++i) {
                String uuid = ingredients.getString(i);
                IngredientLink link = new IngredientLink(-1L, item.uuid, uuid, 1f, null, SessionManager.createSessionStore().uuid);
                this.ingredients.insertLinkInTransaction(link);
                BaseRecord record = this.items.findByUuid(uuid);
                if(record == null) {
                    ApiRequest request = new ApiRequest(
                        RequestType.GET_ITEM,
                        MySymptomsApplication.cloudBaseUrl,
                        "/public/item/ss/" + uuid,
                        HttpMethod.GET,
                        null,
                        false
                    );
                    // With no uuid and no body, this fetch neither gets ids swapped nor changes
                    // any item's status.
                    this.enqueueRequest(request, null, null);
                }
            }
        }
    }

    /**
     * Sends the signed-in user's quarantined items whose ingredients and base item are already in
     * the cloud; the others go back to LOCAL.
     */
    public void syncPending() {
        if(!this.isNetworkAvailable()) {
            return;
        }

        // The stores were made at the start, before anyone signed in.
        IngestedRef sessionRef = SessionManager.createSessionStore();
        this.items = new IngestedStore(DatabaseUpgrader.database, sessionRef);
        this.servings = new ServingSizeDao(DatabaseUpgrader.database, sessionRef);
        this.ingredients = new IngestedLinkDao(DatabaseUpgrader.database, sessionRef);

        // Each quarantined item is either sent and marked SENT or set back to LOCAL, and its
        // serving sizes are queued in both cases.
        ArrayList quarantined = this.items.getQuarantined();
        Iterator ri = quarantined.iterator();
        while(ri.hasNext()) {
            IngestedItem item = (IngestedItem) ri.next();
            // sqlEscapeString wraps the uuid in single quotes and doubles any quote inside it, so
            // a quote in the value cannot end the literal early.
            String whereClause = "ingestedparentuuid" + "=" + DatabaseUtils.sqlEscapeString(item.uuid);
            ArrayList ingredients = new ArrayList(this.ingredients.findChildUuids(whereClause));
            boolean isSynced = this.allSynced(ingredients);
            // An item with no base item counts as having its base in the cloud, while a base id
            // with no local row counts as LOCAL.
            int baseStatus = SyncStatus.INCLOUD.ordinal();
            String baseId = item.baseItemId;

            if(baseId != null) {
                IngestedItem base = this.items.findByUuid(baseId);
                baseStatus = base != null ? base.cloudStatus : SyncStatus.LOCAL.ordinal();
            }

            // Example: with ingredients A as SENT and B as LOCAL, the item is not sent and goes to
            // LOCAL; if B were INCLOUD and the base were SENT, the item would be posted, since
            // only LOCAL blocks it.
            if(isSynced && baseStatus != SyncStatus.LOCAL.ordinal()) {
                ApiRequest req = new ApiRequest(
                        RequestType.CREATE_ITEM,
                        MySymptomsApplication.cloudBaseUrl,
                        "/public/item/ss/",
                        HttpMethod.POST,
                        null,
                        true
                );
                String json = item.toJson(SessionManager.createSessionStore()).toString();
                this.enqueueRequest(req, json, item.uuid);
                item.cloudStatus = SyncStatus.SENT.ordinal();
                this.items.updateInTransaction(item);
            }
            else {
                item.cloudStatus = SyncStatus.LOCAL.ordinal();
                this.items.updateInTransaction(item);
            }

            whereClause = "ingesteduuid" + "=" + DatabaseUtils.sqlEscapeString(item.uuid);
            ArrayList unsyncedServings = (ArrayList)this.servings.queryList(whereClause);
            Iterator ri2 = unsyncedServings.iterator();
            while(ri2.hasNext()) {
                FoodItem servingSize = (FoodItem)ri2.next();
                ApiRequest servingRequest = new ApiRequest(
                        RequestType.CREATE_ITEM,
                        MySymptomsApplication.cloudBaseUrl,
                        "/public/servingsize/",
                        HttpMethod.POST, null,
                        true
                );
                // Serving sizes are queued through the application's syncManager with a null uuid,
                // whichever branch the item took above.
                MySymptomsApplication.getInstance().syncManager.enqueueRequest(servingRequest, servingSize.toJson(false).toString(), null);
            }
        }
    }

    /**
     * An empty list counts as synced. A uuid with no local item counts as not synced.
     */
    public boolean allSynced(ArrayList uuidList) {
        // Stops at the first uuid that is missing or LOCAL; SENT and INCLOUD items both count as
        // synced.
        Iterator i = uuidList.iterator();
        boolean isAllSynced = true;
        while(i.hasNext()) {
            String uuid = (String) i.next();
            IngestedItem item = this.items.findByUuid(uuid);
            if(item == null || item.cloudStatus == SyncStatus.LOCAL.ordinal()) {
                isAllSynced = false;
                break;
            }
        }

        return isAllSynced;
    }

}
