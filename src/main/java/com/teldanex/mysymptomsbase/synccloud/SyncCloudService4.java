/*
 * Runs the two-way sync between the local database and the cloud server as a JobIntentService. Its
 * static start methods store the user and token in static fields and enqueue an Intent tagged with
 * a SyncAction, and onHandleWork claims the static isSyncing flag through startSyncCycle before
 * acting on it. Each step is an ApiRequest posted as a Message to one background HandlerThread,
 * where handleSyncMessage makes the HTTP call and the response handler queues the next request, so
 * the steps run strictly in order on that thread. A full sync fetches a service message, then a
 * user message (and a diagnostic report if one is asked for), then the server's per-table
 * timestamps. It then pulls each changed table in pages of 20 and finally pushes local records in
 * batches of 20 to seven endpoints. State lives in static fields shared by the job thread and the
 * sync thread, and progress and errors reach the UI as broadcasts with the MESSAGE_PROCESSED
 * action.
 */
package com.teldanex.mysymptomsbase.synccloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.account.AuthException;
import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.AppConfigDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.db.dao.SyncDataSource;
import app.db.dao.UserStore;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.IngestedRef;
import app.model.Profile;
import app.model.UserSettings;
import app.export.ItemStore;
import app.net.ApiClient;
import app.net.ApiException;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.stats.EventStats;

import com.teldanex.mysymptoms.MySymptomsApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncCloudService4
extends JobIntentService {

    /**
     * Base address passed to ApiClient with every request path; being static, a change made in
     * onCreate applies to every later request in the process.
     */
    public static String serverUrl = "https://sync.service.example";
    public static boolean isPushSync = false;
    public static boolean silentSync = false;


    /**
     * Read on both the JobIntentService worker thread and the SyncThread; while false,
     * enqueueRequest drops every request except error reports and the pull and push handlers
     * return early, which is how a stop or an error cuts off the request chain.
     */
    private static volatile boolean isSyncing = false;
    /**
     * A one-slot queue for a start intent that arrived while a cycle was running; a later arrival
     * overwrites the earlier intent, and only syncNextBatch replays it, when a push reaches its
     * end.
     */
    private static volatile boolean hasPendingAction = false;
    private static volatile Intent pendingIntent = null;
    private static boolean isSyncError = false;
    private static SyncCloudClient syncErrorType = SyncCloudClient.UNKNOWN;
    private static String syncErrorMessage = null;
    /**
     * Cleared when a service message carries a NOSYNC instruction; while false, startSyncCycle
     * refuses every cycle, and handleServerMessage is the only place that sets it back to true.
     */
    private static boolean allowSync = true;
    private static boolean isBlockingSync = false;

    /**
     * The signed-in user whose identity selects the repositories, the ApiClient credentials and
     * the preference file holding pull timestamps.
     */
    public static IngestedRef userCredentials = null;
    public static String cloudUsername;
    public static String cloudToken;
    public static String lastUsername = null;

    // repositories
    private static IngestedEventStore eventRepository;
    /**
     * Built by initRepositories for the current user and shared by the pull and push code; rebuilt
     * when the user name changes or when a pulled user record arrives.
     */
    private static ReactionEventDao outcomeRepository;
    private static ReactionEventTypeDao symptomRepository;
    private static IngestedStore itemRepository;
    private static UserStore configRepository;
    private static AnalysisConfigDao analysisConfigRepository;
    private static ServingSizeDao servingSizeRepository;


    /**
     * Static so that the HandlerThread and its handler are created only once per process, on the
     * first onCreate, and later service instances post to the same thread.
     */
    private static Looper looper;
    private static SyncHandler handler;
    /**
     * JobIntentService expects the same job id for all work enqueued to one service class.
     */
    private static int jobId = 1000;

    // push sync batch parameters
    private int pageSize = 20;
    /**
     * Index into the seven push endpoints; the pull code also advances it per table, but
     * continueSync resets it to zero before the push reads it.
     */
    private int urlIndex = 0;
    /**
     * Page number within the current push table; multiplied by pageSize, it gives the index of the
     * page's first record.
     */
    private int batchIndex = 0;
    /**
     * Parallel lists filled by initSyncQueues: the JSONArray at index i of repositoryList is sent
     * to the path at index i of urlList.
     */
    private ArrayList urlList;
    private ArrayList repositoryList;

    // server requests result counters
    private int failureCount = 0;
    /**
     * Counted by checkHttpStatus and reset when a pull starts.
     */
    private int successCount = 0;

    // pull records
    private int pageOffset = 0;
    /**
     * The path and server timestamp of the table being pulled; null means the iterator has no
     * tables left and the pull is over.
     */
    private Map.Entry currentEntry = null;
    /**
     * Maps each table path to the server's last-modified Date, in the order the server listed
     * them; timestampIterator walks these entries one table at a time.
     */
    private Map pendingTimestamps;
    private Iterator timestampIterator;
    /**
     * Path of the last request whose status check passed; a pull request for the same path is
     * taken as no progress and ends the sync with an error.
     */
    private String lastUrl = "";


    /**
     * JobIntentService treats true as a request to reschedule the stopped work, so work is
     * rescheduled only when no sync is marked as running.
     */
    @Override
    public boolean onStopCurrentWork() {
        return !isSyncing;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // A stand-in of the cloud server (stubs/server) sets this property to its address; without
        // it the address above stays.
        if ( System.getProperty("mysymptoms.server") != null )
            serverUrl = System.getProperty("mysymptoms.server");

        // Looper and handler for service request queue
        if ( looper == null ) {
            // Background priority; one thread means every sync request runs strictly one after
            // another, in the order posted.
            HandlerThread thread = new HandlerThread("SyncThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            looper = thread.getLooper();
            handler = new SyncHandler(this, looper);
        }

    }


    /**
     * A network that is still connecting counts as available; with no active network this gives
     * false and the start methods queue nothing.
     */
    private static boolean hasNetworkConnection(final Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * Stores the caller's user, flags and token in static fields before the network check, so they
     * change even when no intent is queued. The queued intent leads to the service-message request
     * that begins a full sync.
     */
    public static void startSync(Context context, IngestedRef currentUser, boolean isSyncPush, boolean isSyncQuiet, String username, String token) {

        isPushSync = isSyncPush;
        silentSync = isSyncQuiet;
        cloudUsername = username;
        cloudToken = token;
        userCredentials = currentUser;

        if ( !hasNetworkConnection(context) )
            return;

        Intent intent = new Intent(context, SyncCloudService4.class);
        intent.putExtra("ACTION", SyncAction.ACTION_START_SYNC);

        // user credentials
        intent.putExtra("SER_USERCREDS", userCredentials);

        // start op service for this activity
        startServiceIntent(context, intent);

    }

    /**
     * Differs from startSync only in its action, which makes onHandleWork skip the messages and
     * the pull and go straight to pushing local changes.
     */
    public static void startPush(Context context, IngestedRef currentUser, boolean isSyncPush, boolean isSyncQuiet, String username, String token) {

        isPushSync = isSyncPush;
        silentSync = isSyncQuiet;
        cloudUsername = username;
        cloudToken = token;
        userCredentials = currentUser;

        if ( !hasNetworkConnection(context) )
            return;

        Intent intent = new Intent(context, SyncCloudService4.class);
        intent.putExtra("ACTION", SyncAction.ACTION_START_PUSH);

        // user credentials
        intent.putExtra("SER_USERCREDS", userCredentials);

        // start op service for this activity
        startServiceIntent(context, intent);

    }

    /**
     * Every intent goes through enqueueWork with the same job id, and JobIntentService delivers
     * them to onHandleWork one at a time.
     */
    static void startServiceIntent(Context context, Intent intent) {
        enqueueWork(context, SyncCloudService4.class, jobId, intent);
    }

    /**
     * Queued like the starts; onHandleWork deals with it before trying to claim a cycle, so it is
     * not parked behind the running one.
     */
    public static void stopSync(Context context) {

        Intent intent = new Intent(context, SyncCloudService4.class);
        intent.putExtra("ACTION", SyncAction.ACTION_STOP_SYNC);
        intent.putExtra("SER_USERCREDS", userCredentials);

        startServiceIntent(context, intent);
    }


    /**
     * The ApiRequest travels as a Serializable extra and is queued as it is by
     * handleServerMessageAction.
     */
    public static void sendServerMessage(Context context, ApiRequest serverMessage, String jsonRequest) {

        Intent intent = new Intent(context, SyncCloudService4.class);
        intent.putExtra("ACTION", SyncAction.ACTION_SERVER_MESSAGE);
        intent.putExtra("server_message", serverMessage);
        intent.putExtra("json", jsonRequest);
        intent.putExtra("SER_USERCREDS", userCredentials);

        startServiceIntent(context, intent);
    }


    /**
     * Runs on the JobIntentService worker thread and only starts a chain; each HTTP call then
     * happens on the SyncThread.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // A stop is handled before startSyncCycle, because while a cycle runs the claim would fail
        // and the stop intent would be parked instead of acted on.
        if ( intent != null && intent.getSerializableExtra("ACTION") != null ) {

            SyncAction lastAction = (SyncAction)intent.getSerializableExtra("ACTION");
            // Sending null clears any error text the UI is showing.
            broadcastStringExtra("SYNC_ERROR_MESSAGE", null);

            if ( lastAction == SyncAction.ACTION_STOP_SYNC ) {
                handleStopAction();
                return;
            }

        }

        // onHandleWork rebuilds the repositories only when the subject name differs from the last
        // one seen, ignoring case, so repeated syncs for one user reuse them.
        if ( userCredentials != null && !userCredentials.subjectName.equalsIgnoreCase(lastUsername)) {

            lastUsername = userCredentials.subjectName;
            initRepositories(userCredentials);
        }

        if ( userCredentials != null ) {

            // if a sync or push is underway, keep the intent until it completes
            if (!startSyncCycle()) {
                // A refused claim (a cycle already running, sync disabled, or cyclic item links)
                // parks the intent instead of running it; syncNextBatch replays it when a push
                // completes.
                hasPendingAction = true;
                pendingIntent = intent;
                return;
            }

        }

        // With null credentials no cycle was claimed, so isSyncing may be false and enqueueRequest
        // then drops the requests made below, except error reports.
        if ( intent == null ||  intent.getSerializableExtra("ACTION") == null )
            return;

        SyncAction lastAction = (SyncAction)intent.getSerializableExtra("ACTION");
        broadcastStringExtra("SYNC_ERROR_MESSAGE", null);

        // The intent's credentials replace the static ones only after the repository check above
        // has used the static value.
        if ( intent.hasExtra("SER_USERCREDS") )
            userCredentials = (IngestedRef)intent.getSerializableExtra("SER_USERCREDS");

        if ( lastAction == SyncAction.ACTION_START_SYNC ) {
            startServiceMessagePull();
        } else if ( lastAction == SyncAction.ACTION_START_PUSH ) {
            startPushSync();
        } else if ( lastAction == SyncAction.ACTION_DEBUG_MESSAGE ) {
            handleDebugMessage(intent);
        } else if ( lastAction == SyncAction.ACTION_SERVER_MESSAGE ) {
            handleServerMessageAction(intent);
        }
    }


    /**
     * Only status 200 exactly counts as success; a null response leaves the status at -1 and
     * fails. A failure clears isSyncing, which stops the request chain, and broadcasts a generic
     * error text.
     */
    private boolean checkHttpStatus(JSONObject httpResponse)
            throws JSONException {

        boolean retVal = false;
        int httpStatus = -1;

        if ( httpResponse != null )
            httpStatus = httpResponse.getInt("http_statusCode");

        if ( httpStatus == 200 ) {
            retVal = true;
            successCount++;
        } else {
            isSyncing = false;
            isSyncError = true;
            syncErrorType = null;
            syncErrorMessage = "Sorry - problems sync'ing";
            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
            failureCount++;
        }

        return retVal;
    }


    /**
     * Claims the single sync slot. It returns false, leaving isSyncing as it was, when sync is
     * disabled or a cycle is already running; otherwise it sets isSyncing and checks that the item
     * associations have no cycle. Every start path and the switch from pull to push go through it.
     */
    private boolean startSyncCycle() {
        syncErrorType = null;
        broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);

        if ( !allowSync )
            return false;

        if ( isSyncing )
            return false;

        isSyncing = true;
        broadcastBooleanExtra("IS_SYNCING", isSyncing);

        broadcastStatusUpdate();

        // the item associations must be in an order that can be synced
        if ( !itemRepository.isAcyclic() ) {
            // A cycle in the item links aborts the sync before any request, and releases the flag
            // so that a later start can try again.
            isSyncing = false;
            isSyncError = true;
            syncErrorType = SyncCloudClient.ITEM_ASSOC;
            syncErrorMessage = "Problems sync\'ing due to item sequencing";

            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
            broadcastStatusUpdate();
            return false;
        }


        return true;
    }


    private void handleStopAction() {
        // cancel the current operation
        stopSyncing();
    }


    /**
     * Clears isSyncing and informs the UI; queued requests are not removed here, but pull and push
     * replies that arrive afterwards are ignored because their handlers check isSyncing.
     */
    private void stopSyncing() {

        if ( isSyncing ) {
            isSyncing = false;
            isSyncError = false;
            syncErrorType = null;
            syncErrorMessage = "Stopped sync\'ing";
            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
            broadcastStatusUpdate();
        }
    }


    // **** pull methods

    private void startPullSync() {

        // Resets the counters and marks a sync in progress, then asks the server for each table's
        // last-modified time; handlePullResponse takes the reply.
        failureCount = 0;
        successCount = 0;

        isSyncing = true;
        isSyncError = false;
        syncErrorType = null;
        broadcastBooleanExtra("IS_SYNCING", isSyncing);
        broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
        broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);

        broadcastStatusUpdate();

        // pageOffset and urlIndex start again from zero for a new pull.
        pageOffset = 0;
        urlIndex = 0;

        // request the server timestamps to start pulling items

        ApiRequest serviceMessage = new ApiRequest(RequestType.SYNCCLOUD_PULL, serverUrl,
                "/private/status", HttpMethod.GET, null, true);

        enqueueRequest(serviceMessage, null, null, false);

    }


    /**
     * Drives the pull over the timestamp iterator. The status reply builds the table list, and
     * each page reply is applied and then either keeps the current table or moves on, with
     * pullNextEntry issuing the following request.
     */
    private void handlePullResponse(String lastUri, JSONObject httpResponse) {

        // interrupt sync underway
        if ( !isSyncing )
            return;

        // if we're handling a pull timestamp response, store the date-timestamp pairs
        if ( lastUri.equalsIgnoreCase("/private/status") ) {

            // handleTimestampList replaces both pendingTimestamps and the iterator, so each status
            // reply restarts the walk over the tables.
            handleTimestampList(httpResponse);

            pageOffset = 0;

            currentEntry = null;
            if ( timestampIterator.hasNext() ) {
                currentEntry = (Map.Entry)timestampIterator.next();
            }

            pullNextEntry();
            return;

        }

        // Page requests built by pullSinceTimestamp always carry a query string, so cutting at the
        // first question mark leaves the table path; the status path has none and is handled
        // above.
        String url = lastUri.substring(0, lastUri.indexOf("?"));
        JSONObject serverResponse = null;
        JSONArray objects = null;

        try {
            serverResponse = httpResponse.getJSONObject("server_response");
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        if ( serverResponse != null ) {
            try {
                objects = serverResponse.getJSONArray("objects");
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        // if the server response has no objects, it's time to move to the next item type
        if ( objects == null || objects.length() == 0 ) {
            // A missing or unreadable objects array is handled the same way as an empty page.
            pageOffset = 0;
            urlIndex++;
            currentEntry = null;
            if ( timestampIterator.hasNext() ) {
                currentEntry = (Map.Entry)timestampIterator.next();
            } 
            pullNextEntry();
            return;
        }

        // Stays false for a path outside the seven tables, so such a page is reported as an error
        // while a sync is running.
        boolean broadcastUpdate = false;

        if ( url.equalsIgnoreCase("/private/event") ) {
            broadcastUpdate = applyPullResults("/private/event", eventRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/outcome") ) {
            broadcastUpdate = applyPullResults("/private/outcome", outcomeRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/item") ) {
            broadcastUpdate = applyPullResults("/private/item", itemRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/symptom") ) {
            broadcastUpdate = applyPullResults("/private/symptom", symptomRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/config") ) {
            broadcastUpdate = applyPullResults("/private/config", configRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/analysisconfig") ) {
            broadcastUpdate = applyPullResults("/private/analysisconfig", analysisConfigRepository, serverResponse);
        } else if ( url.equalsIgnoreCase("/private/servingsize") ) {
            broadcastUpdate = applyPullResults("/private/servingsize", servingSizeRepository, serverResponse);
        }

        // If applying the page fails, the error is reported and the pull stops at this point; an
        // interrupted sync stops without a report.
        if ( broadcastUpdate ) {

            // send a broadcast to refresh the presentation layer
            broadcastStatusUpdate();

            // if the number of items was less than the page size, this item type is complete.
            // move to the next item type, reset page offset
            if ( objects.length() < pageSize ) {
                // Example: with pageSize 20, a page of 20 records keeps the same table and pulls
                // it again, while a page of 5 moves on to the next table.
                pageOffset = 0;
                urlIndex++;
                currentEntry = null;
                if ( timestampIterator.hasNext() ) {
                    currentEntry = (Map.Entry)timestampIterator.next();
                }
            } else {
                // The next request for this table still asks for offset 0; it differs from the
                // last one because pullSinceTimestamp builds ifModifiedSince from the lastSync
                // time that applyPullResults has just stored.
                pageOffset += pageSize;
            }

            pullNextEntry();
        } else if ( isSyncing ) {
            syncErrorMessage = "Sorry - problems sync'ing";
            reportSyncError();
        }

    }


    /**
     * Releases and re-claims the cycle so that the acyclic check runs again, then drops queued
     * messages and starts the pull. If the claim fails, for instance because a service message
     * disabled sync, the sync ends here.
     */
    private void finishSyncCycle() {

        isSyncing = false;

        if ( startSyncCycle() ) {

            clearPendingMessages();
            startPullSync();
        }

    }


    /**
     * Requests the current table or, when currentEntry is null, ends the pull: the application's
     * restoreInProgress flag is cleared and continueSync starts the push on this same thread.
     */
    private void pullNextEntry() {

        // check if we want to use a the last sync timestamp as the threshold date for a pull
        if ( currentEntry != null ) {


            String url = currentEntry.getKey().toString();
            Date lastModifiedDate = (Date)currentEntry.getValue();
            pullSinceTimestamp(url, lastModifiedDate);

        } else {    // or we're done pulling

            isSyncing = false;
            broadcastBooleanExtra("IS_SYNCING", isSyncing);
        
            MySymptomsApplication.restoreInProgress = false;

            // push the local changes
            continueSync();
        }
    }


    /**
     * Puts a user-facing message directly on the intent as ERROR_MESSAGE, not inside the
     * SYNC_MESSAGE bundle that broadcastBundle uses.
     */
    private void broadcastError(String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Only asks receivers to refresh; the state values themselves travel in separate broadcasts.
     */
    private void broadcastStatusUpdate() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("REFRESH_SYNC_STATUS_UI", "update");
        sendBroadcast(broadcastIntent);
    }


    /**
     * Called after an AuthException. It sets the first stored profile's revision to -1, clears the
     * category on the static credentials and broadcasts KICK_USER_OUT.
     */
    private void kickUserOut() {

        // forget the signed-in user locally and tell the UI
        AppConfigDao appConfigDao = new AppConfigDao(DatabaseUpgrader.database);
        ArrayList configs = appConfigDao.query("");
        Profile profile = null;
        if ( configs != null & configs.size() > 0 )
            profile = (Profile)configs.get(0);

        if ( profile != null ) {
            profile.revision = -1L;
            appConfigDao.updateWithTransaction(profile);
        }

        userCredentials.category = null;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("KICK_USER_OUT", "Kick user out");
        sendBroadcast(broadcastIntent);
    }


    /**
     * Shows syncing without changing isSyncing, which onHandleWork already set through
     * startSyncCycle, and queues a request with no path; handleSyncMessage answers it by calling
     * continueSync on the sync thread.
     */
    private void startPushSync() {

        // set the UI to syncing
        markSyncing();

        ApiRequest request = new ApiRequest(
                RequestType.SYNCCLOUD_START_PUSH,
                null,
                null,
                null,
                null,
                true
        );
        enqueueRequest(request, null, null, false);
    }


    /**
     * Re-claims the cycle, which repeats the acyclic check, removes anything still queued on the
     * handler, resets both push indexes and starts with the first table.
     */
    private void continueSync() {

        isSyncing = false;

        if ( startSyncCycle() ) {

            // indicate syncing is underway
            if (!isSyncing) {

                isSyncing = true;
                isSyncError = false;
                syncErrorType = null;

                broadcastBooleanExtra("IS_SYNCING", isSyncing);
                broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
                broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);

                broadcastStatusUpdate();

            }

            clearPendingMessages();
            urlIndex = 0;
            batchIndex = 0;

            // enqueue table sync requests
            initSyncQueues();
            syncNextBatch(false);
        }
    }


    /**
     * Takes one JSONArray per table when the push starts; the push order runs config, symptoms,
     * items and serving sizes before events, outcomes and analysis configs.
     */
    private void initSyncQueues() {

        // push order; each url pairs with the unsynced records at the same index
        urlList = new ArrayList();
        urlList.add("/private/config");
        urlList.add("/private/symptom");
        urlList.add("/private/item");
        urlList.add("/private/servingsize");
        urlList.add("/private/event");
        urlList.add("/private/outcome");
        urlList.add("/private/analysisconfig");

        repositoryList = new ArrayList();
        repositoryList.add(configRepository.getUserJson());
        repositoryList.add(symptomRepository.getUnsyncedJson());
        repositoryList.add(itemRepository.toJsonArray());
        repositoryList.add(servingSizeRepository.toUnsyncedJson());
        repositoryList.add(eventRepository.exportUnsynced());
        repositoryList.add(outcomeRepository.getUnsyncedJson());
        repositoryList.add(analysisConfigRepository.getUnsynced());
    }


    /**
     * A null token makes Handler remove every pending callback and message.
     */
    private void clearPendingMessages() {

        handler.removeCallbacksAndMessages(null);
    }


    /**
     * The first request of a full sync; its reply leads to the user-message request and from there
     * to the pull.
     */
    private void startServiceMessagePull() {

        markSyncing();
        ApiRequest request = new ApiRequest(
                RequestType.SERVICE_MESSAGE,
                serverUrl,
                "/private/status/servicemessage/",
                HttpMethod.GET,
                null,
                true
        );
        enqueueRequest(request, null, null, true);
    }


    /**
     * Broadcasts IS_SYNCING true without changing the static flag, which startSyncCycle has
     * already set.
     */
    private void markSyncing() {

        isSyncError = false;
        broadcastBooleanExtra("IS_SYNCING", true);
        broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
        broadcastStatusUpdate();
    }


    /**
     * Releases the cycle, tells the UI, then posts an error report to the server; ERROR_REPORT is
     * the one request type that enqueueRequest accepts while isSyncing is false.
     */
    private void reportSyncError() {

        isSyncing = false;
        isSyncError = true;
        syncErrorType = null;

        broadcastBooleanExtra("IS_SYNCING", isSyncing);
        broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
        broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
        broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
        broadcastStatusUpdate();

        String exceptionMessage;
        if ( syncErrorMessage != null ) {
            String initialMessage = syncErrorMessage.trim();
            // Line breaks become the two characters backslash and n, so the text stays on one line
            // inside the hand-built JSON string.
            exceptionMessage = initialMessage.replace( "\n", "\\n" );

        } else {
            exceptionMessage = "Sync exception null!";
        }

        long currentTime = new java.util.Date().getTime();
        // currentTime is milliseconds since the epoch, written as a quoted string.
        String errorJson = "{\"errorTime\":\"" + currentTime + "\",\"username\":\"" + userCredentials.subjectName +
                "\",\"errorReport\":\"" + exceptionMessage + "\"}";

        ApiRequest errorReport = new ApiRequest(
                RequestType.ERROR_REPORT,
                serverUrl,
                "/private/status/errorreport/",
                HttpMethod.POST,
                null,
                true
        );
        enqueueRequest(errorReport, errorJson, null, true);
    }

    /**
     * Reads the first message object; if a field is missing, serverMessage stays null and the
     * method returns with no broadcast and no change to allowSync.
     */
    private void handleServerMessage(JSONObject httpResponse) {

        if ( httpResponse == null )
            return;

        JSONObject message = null;
        String serverMessage = null;
        int messageId = -1;
        JSONArray objects = null;

        try {

            JSONObject serverResponse = httpResponse.getJSONObject("server_response");
            objects = serverResponse.getJSONArray("objects");
            message = objects.getJSONObject(0);

            serverMessage = message.getString("message");
            // The server sends line breaks as the two characters backslash and n; they are turned
            // back into real newlines for display.
            serverMessage = serverMessage.replace("\\n", "\n");
            messageId = message.getInt("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( serverMessage == null )
            return;

        boolean disableSync = false;

        // NOSYNCUSER is tested before NOSYNC because any text containing the first also contains
        // the second.
        if ( serverMessage.contains("INSTRUCTION:NOSYNCUSER") ) {
            disableSync = true;
            serverMessage = serverMessage.replace("INSTRUCTION:NOSYNCUSER ", "");

        } else if ( serverMessage.contains("INSTRUCTION:NOSYNC") ) {
            disableSync = true;
            serverMessage = serverMessage.replace("INSTRUCTION:NOSYNC ", "");

        } else if ( serverMessage.contains("INSTRUCTION:USERMESSAGE " + userCredentials.subjectName) ) {
            serverMessage = serverMessage.replace("INSTRUCTION:USERMESSAGE ", "");
        }

        if ( disableSync ) {

            // The disable is held in a static field, so it lasts across later start calls in this
            // process.
            allowSync = false;

            broadcastBooleanExtra("ALLOW_SYNC", allowSync);

            isSyncing = false;
            isSyncError = true;
            syncErrorType = null;
            syncErrorMessage = serverMessage;

            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
            broadcastStatusUpdate();

            // Removes anything already lined up on the handler for this cycle.
            clearPendingMessages();

        } else {

            allowSync = true;
            broadcastBooleanExtra("ALLOW_SYNC", allowSync);
        }


        // The message and its id are broadcast in every case that gets this far, with or without
        // an instruction.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra("SERVICE_MESSAGE", serverMessage);
        broadcastIntent.putExtra("SERVICE_MESSAGE_ID", messageId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true only when a diagnostics request was handled, which tells the caller that the
     * diagnostic reply will start the pull; a plain message, an empty list or a JSON error returns
     * false.
     */
    private boolean handleUserMessages(JSONObject httpResponse) {

        if ( httpResponse == null )
            return false;

        JSONArray objects = null;

        boolean broadcastComplete = false;

        try {
            JSONObject serverResponse = httpResponse.getJSONObject("server_response");
            objects = serverResponse.getJSONArray("objects");
            if ( objects == null || objects.length() <= 0 )
                return broadcastComplete;

            JSONObject message = objects.getJSONObject(0);

            String userMessage = message.getString("message");
            userMessage = userMessage.replace("\\n", "\n");
            long messageId = message.getLong("id");

            // a diagnostic message request - generate the report and post it
            // a normal message - broadcast it as normal
            if ( userMessage.contains("INSTRUCTION:DIAGNOSTICS:") ) {

                // The text after the prefix must be a JSON array of report names; for example, a
                // suffix of ["a","b"] gives two entries, one from getStatsForKey for each name.
                String diagnosticRequestJson = userMessage.replace("INSTRUCTION:DIAGNOSTICS:", "");
                JSONArray diagnosticList = new JSONArray(diagnosticRequestJson);

                JSONArray diagnosticReport = new JSONArray();
                EventStats diagReportRepository = new EventStats(DatabaseUpgrader.database);

                for ( int i = 0; i < diagnosticList.length(); i++ ) {
                    String reportName = diagnosticList.getString(i);
                    diagnosticReport.put(diagReportRepository.getStatsForKey(reportName));
                }

                if ( diagnosticReport.length() > 0 )
                    sendDiagnosticReport(diagnosticReport);

                broadcastComplete = true;

            } else {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                broadcastIntent.putExtra("USER_MESSAGE", userMessage);
                broadcastIntent.putExtra("USER_MESSAGE_ID", messageId);
                sendBroadcast(broadcastIntent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return broadcastComplete;
    }


    /**
     * Logs its inputs, then posts the intent's json unchanged as a push request to the endpoint
     * for itemName, outside the batch logic.
     */
    private void handleDebugMessage(Intent intent) {

        String json = intent.getStringExtra("json");
        String itemName = intent.getStringExtra("itemName");
        Log.i("SyncCloudService4", "json = " + json);
        Log.i("SyncCloudService4", "itemName = " + itemName);

        String url = urlForItemType(itemName);
        Log.i("SyncCloudService4", "url = " + url);

        ApiRequest request = new ApiRequest(
                RequestType.SYNCCLOUD_PUSH,
                serverUrl,
                url,
                HttpMethod.POST,
                null,
                true
        );
        enqueueRequest(request, json, null, true);

    }

    /**
     * Queues the caller's ApiRequest unchanged; its type decides how handleSyncMessage treats it.
     */
    private void handleServerMessageAction(Intent intent) {
        ApiRequest message = (ApiRequest)intent.getSerializableExtra("server_message");

        enqueueRequest(message, null, null, true);
    }


    /**
     * Binds every repository to the given user; it runs on the job thread from onHandleWork and on
     * the sync thread when a pulled user record arrives.
     */
    private void initRepositories(IngestedRef userCredentials) {

        eventRepository = new IngestedEventStore(DatabaseUpgrader.database, userCredentials);
        outcomeRepository = new ReactionEventDao(DatabaseUpgrader.database, userCredentials);
        symptomRepository = new ReactionEventTypeDao(DatabaseUpgrader.database, userCredentials);
        itemRepository = new IngestedStore(DatabaseUpgrader.database, userCredentials);
        configRepository = new UserStore(DatabaseUpgrader.database, userCredentials);
        analysisConfigRepository = new AnalysisConfigDao(DatabaseUpgrader.database, userCredentials);
        servingSizeRepository = new ServingSizeDao(DatabaseUpgrader.database, userCredentials);
    }


    /**
     * A urlIndex of 7 equals the number of paths in urlList, so reaching it means every table has
     * been pushed and the sync is complete.
     */
    private void syncNextBatch(boolean singleObject) {

        if ( urlIndex == 7 ) {

            isSyncing = false;
            isSyncError = false;
            syncErrorType = null;
            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);

            isBlockingSync = false;
            broadcastBooleanExtra("IS_BLOCKING_SYNC", isBlockingSync);

            broadcastStatusUpdate();

            // A parked start intent is replayed directly on the sync thread, where it can claim a
            // new cycle now that isSyncing is false.
            if ( hasPendingAction ) {
                hasPendingAction = false;
                onHandleWork(pendingIntent);
            }

            return;
        }

        String url = (String)urlList.get(urlIndex);
        JSONArray repository = (JSONArray)repositoryList.get(urlIndex);

        pushBatch(url, repository, singleObject);
    }


    /**
     * Sends one page of the table's records as an objects array to the path; the reply comes back
     * through handlePushResponse, which advances batchIndex.
     */
    private void pushBatch(String url, JSONArray repository, boolean singleObject) {

        JSONArray batch = new JSONArray();

        // calculate the next page start and end offsets
        int startIndex = batchIndex * pageSize;
        // Example with 45 records: batch 0 sends 0 to 19, batch 1 sends 20 to 39, batch 2 sends 40
        // to 44, and batch 3 starts at 60, past the end, so the table is done.
        int endIndex = startIndex + pageSize > repository.length() ? repository.length() : startIndex + pageSize;

        // An empty or finished table moves on at once; afterwards the loop below copies nothing,
        // because startIndex is already at or past endIndex, so no request is sent for it.
        if ( !singleObject && startIndex >= repository.length() ) {  // if there are no more for this item type,
            // move to the next item type
            urlIndex++;
            batchIndex = 0;
            syncNextBatch(singleObject);
        }

        try {

            for ( int i = startIndex; i < endIndex; i++ ) {
                batch.put(repository.getJSONObject(i));
            }

            if ( batch.length() > 0 ) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("objects", batch);
                String json = jsonObject.toString();

                ApiRequest request = new ApiRequest(
                        RequestType.SYNCCLOUD_PUSH,
                        serverUrl,
                        url,
                        HttpMethod.POST,
                        null,
                        true
                );
                enqueueRequest(request, json, null, singleObject);
            }

        } catch ( JSONException e ) {
            // On a JSON error no request is sent and the user sees a message.
            broadcastError("Sorry - something went wrong sync\'ing!");
            e.printStackTrace();
        }
    }


    /**
     * Applies the reply to the repository for the posted path and, when something was saved, asks
     * for the next batch; otherwise no further request follows.
     */
    private void handlePushResponse(String lastUri, JSONObject httpResponse, boolean singleObject) {

        // interrupt sync underway
        if ( !isSyncing )
            return;

        JSONObject serverResponse = null;

        try {
            serverResponse = httpResponse.getJSONObject("server_response");
        } catch ( JSONException e ) { e.printStackTrace(); }

        boolean successfulSave = false;

        // A path outside the seven tables, such as the diagnostic report, matches no branch and
        // leaves successfulSave false.
        if ( lastUri.equalsIgnoreCase("/private/event") ) {
            successfulSave = applyPushResults(eventRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/outcome") ) {
            successfulSave = applyPushResults(outcomeRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/item") ) {
            successfulSave = applyPushResults(itemRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/symptom") ) {
            successfulSave = applyPushResults(symptomRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/config") ) {
            successfulSave = applyPushResults(configRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/analysisconfig") ) {
            successfulSave = applyPushResults(analysisConfigRepository, serverResponse);
        } else if ( lastUri.equalsIgnoreCase("/private/servingsize") ) {
            successfulSave = applyPushResults(servingSizeRepository, serverResponse);
        }

        if ( successfulSave ) {

            batchIndex++;
            syncNextBatch(singleObject);
        }
    }


    /**
     * Sets revision 1 on pushed records according to the server's answer. An empty success list is
     * read as an error reply: records for which the server reports a newer version also get
     * revision 1, and the method returns true so the push goes on.
     */
    public boolean applyPushResults(SyncDataSource dataSource, JSONObject serverResponse) {

        // interrupt sync underway
        if ( !isSyncing )
            return false;

        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        boolean successfulSave = false;

        // the records the server accepted, for marking revision to 1
        ArrayList jsonObjects = dataSource.parseSuccessList(serverResponse);

        // if the server response was an error message, update the appropriate version numbers
        if ( jsonObjects.size() == 0) {

            JSONArray errorList;
            JSONObject errorObject;
            // One transaction covers the whole error list; after a JSON error,
            // setTransactionSuccessful is skipped, so endTransaction does not commit the changes.
            DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);

            try {
                errorList = serverResponse.getJSONArray("error");

                for ( int i = 0; i < errorList.length(); i++ ) {

                    errorObject = (JSONObject)errorList.get(i);
                    String errorMessage = errorObject.getString("message");

                    if ( errorMessage != null && errorMessage.equalsIgnoreCase("A newer version exists on the server") ) {

                        String uuid = errorObject.getString("id");

                        if ( uuid == null ) {
                            continue;
                        }

                        BaseRecord baseLocalRecord = dataSource.findByUuid(uuid);

                        if ( baseLocalRecord != null ) {

                            baseLocalRecord.revision = 1;
                            dataSource.updateRecord(baseLocalRecord);
                        }
                    }
                }

                DatabaseUpgrader.database.setTransactionSuccessful();

            } catch ( JSONException ex ) {
                ex.printStackTrace();
            } finally {
                DatabaseUpgrader.database.endTransaction();
            }

            // Returns true even when the error array could not be read.
            return true;
        }

        // otherwise, update the appropriate version numbers
        for ( Object obj : jsonObjects ) {

            // Each accepted record gets its own transaction, so a failure skips only that record.
            DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);

            try {

                BaseRecord clientRecord = (BaseRecord)obj;
                BaseRecord baseLocalRecord = dataSource.findByUuid(clientRecord.uuid);

                if ( baseLocalRecord != null ) {

                    // The server's lastModified replaces the local one, so that both sides hold
                    // the same time for the record.
                    baseLocalRecord.lastModified = clientRecord.lastModified;
                    baseLocalRecord.revision = 1;
                    boolean recordUpdateDeleted = baseLocalRecord.deleted;
                    dataSource.updateRecord(baseLocalRecord);
                }

                DatabaseUpgrader.database.setTransactionSuccessful();

            } catch ( Exception e ) {
                e.printStackTrace();
                continue;
            } finally {
                DatabaseUpgrader.database.endTransaction();
            }

            // Reached only when the record's transaction did not throw, so a true result means at
            // least one record went through without an exception.
            successfulSave = true;
        }

        return successfulSave;
    }


    /**
     * Each call sends its own broadcast whose SYNC_MESSAGE bundle holds this one value; a null
     * value still sends the key.
     */
    private void broadcastStringExtra(String name, String value) {

        Bundle b = new Bundle();
        b.putString(name, value);
        broadcastBundle(b);
    }

    private void broadcastBooleanExtra(String name, boolean value) {

        Bundle b = new Bundle();
        b.putBoolean(name, value);
        broadcastBundle(b);
    }

    private void broadcastSerializableExtra(String name, Serializable value) {

        Bundle b = new Bundle();
        b.putSerializable(name, value);
        broadcastBundle(b);
    }

    /**
     * All state broadcasts share the MESSAGE_PROCESSED action and the default category, so a
     * receiver tells them apart by their extra keys.
     */
    private void broadcastBundle(Bundle payload) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra("SYNC_MESSAGE", payload);
        sendBroadcast(broadcastIntent);
    }




    /**
     * Maps server type names, ignoring case, to endpoint paths; an unknown name gives null, which
     * handleTimestampList skips. Example: "userconfig" gives /private/config.
     */
    private String urlForItemType(String itemName) {

        String retVal = null;

        if ( itemName.equalsIgnoreCase("Event") ) {
            retVal = "/private/event";
        } else if ( itemName.equalsIgnoreCase("Outcome") ) {
            retVal = "/private/outcome";
        } else if ( itemName.equalsIgnoreCase("Item") ) {
            retVal = "/private/item";
        } else if ( itemName.equalsIgnoreCase("Symptom") ) {
            retVal = "/private/symptom";
        } else if ( itemName.equalsIgnoreCase("UserConfig") ) {
            retVal = "/private/config";
        } else if ( itemName.equalsIgnoreCase("AnalysisConfig") ) {
            retVal = "/private/analysisconfig";
        } else if ( itemName.equalsIgnoreCase("ServingSize") ) {
            retVal = "/private/servingsize";
        }

        return retVal;
    }


    /**
     * Requests a table only when the server's time is later than the stored last-sync time;
     * otherwise it moves straight on to the next table.
     */
    private void pullSinceTimestamp(String url, Date lastModifiedDate) {

        // Set before the checks, and cleared by pullNextEntry once no table is left.
        MySymptomsApplication.restoreInProgress = true;

        if ( url == null || lastModifiedDate == null )
            return;

        Date lastSyncDate = getLastSyncTime(url);

        String pullRequestUrl = null;

        // Example: a table never pulled has a stored time of 0, so any later server time requests
        // everything modified since the epoch; a server value sent as null became Date(0), which
        // is never after the stored time, so that table is skipped.
        if ( lastSyncDate != null && lastModifiedDate.after(lastSyncDate) ) {

            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
            String lastSyncString = DATE_FORMAT.format(lastSyncDate);
            // %2B0000 is the URL-encoded +0000 offset, matching the GMT formatting above.
            String ifModifiedClause = "&ifModifiedSince=" + lastSyncString + "%2B0000";
            pullRequestUrl = url + "?offset=0&maxResults=" + pageSize + ifModifiedClause;

            ApiRequest serviceMessage = new ApiRequest(
                    RequestType.SYNCCLOUD_PULL,
                    serverUrl,
                    pullRequestUrl,
                    HttpMethod.GET,
                    null,
                    true
            );
            enqueueRequest(serviceMessage, null, null, false);

        } else {    // set to the next type of item to pull down

            currentEntry = null;
            if ( timestampIterator.hasNext() ) {
                currentEntry = (Map.Entry)timestampIterator.next();
            }
            pullNextEntry();
        }
    }

    /**
     * Reads the per-table time saved by applyPullResults from a preference file named after the
     * user's uuid; with no uuid or no saved key it gives the epoch, so the table is pulled from
     * the start.
     */
    private Date getLastSyncTime(String url) {

        long lastSyncInMillis = 0;

        // the user's uuid distinguishes between different accounts on the device

        if ( userCredentials.uuid == null )
            return new Date(0);
        else {

            SharedPreferences iff = getSharedPreferences(userCredentials.uuid, Context.MODE_PRIVATE);
            String lastSyncProperty = "lastSync" + "_" + url;
            if ( iff.contains(lastSyncProperty) ) {
                lastSyncInMillis = iff.getLong(lastSyncProperty, 0);
            }

            Date lastSyncTime = new Date(lastSyncInMillis);
            return lastSyncTime;
        }
    }


    /**
     * Builds pendingTimestamps from the objects array, keeping the server's order because the map
     * is a LinkedHashMap, and skips keys that name no known table. After a JSON error it keeps the
     * entries read so far and still builds the iterator over them.
     */
    public boolean handleTimestampList(JSONObject serverResponse) {

        // interrupt sync underway
        if ( !isSyncing )
            return false;

        boolean itemsRetrieved = false;
        pendingTimestamps = new LinkedHashMap();
        JSONObject responseTimestamps;
        JSONArray objects;
        JSONObject object;
        String key;
        Date timestamp;

        try {
            responseTimestamps = serverResponse.getJSONObject("server_response");
            objects = responseTimestamps.getJSONArray("objects");

            for ( int i = 0; i < objects.length(); i++ ) {

                object = (JSONObject)objects.get(i);
                key = object.getString("key");

                if ( object.isNull("value") ) {
                    timestamp = new Date(0);
                } else {
                    long timestampMillis = object.getLong("value");
                    timestamp = new Date(timestampMillis);
                }

                String url = urlForItemType(key);
                if ( url == null )
                    continue;

                // store the sync timestamps for the url
                pendingTimestamps.put(url, timestamp);
            }

        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // This one iterator is advanced by both pullNextEntry's callers and the page handlers, so
        // the table walk has a single position.
        timestampIterator = pendingTimestamps.entrySet().iterator();

        return itemsRetrieved;
    }




    /**
     * Merges one page of pulled records in a single transaction and, if nothing threw, stores the
     * page's last record time as the table's last-sync time. An empty page returns true and leaves
     * the stored time unchanged.
     */
    public boolean applyPullResults(String tableName, SyncDataSource items, JSONObject serverResponse) {

        // interrupt sync underway
        if ( !isSyncing )
            return false;

        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));

        ArrayList newItems = items.parseList(serverResponse);

        if ( newItems.size() == 0 )
            return true;

        SharedPreferences iff;
        SharedPreferences.Editor editor;
        boolean successfulMerges  = true;
        Date newestTimestamp = null;

        try {

            DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);

            for ( Object obj : newItems ) {

                BaseRecord newItem = null;
                BaseRecord localItem = null;

                newItem = (BaseRecord)obj;
                if ( newItem == null || newItem.uuid == null )
                    continue;

                // Takes the time of the last record in page order, not the largest time; the next
                // request for this table asks for changes after it.
                newestTimestamp = newItem.lastModified;

                localItem = items.findByUuid(newItem.uuid);


                if ( localItem != null ) {    // if it exists, merge

                    // The newer lastModified wins, compared in milliseconds; a server copy with an
                    // equal or older time leaves the local record unchanged.
                    if ( newItem.lastModified.getTime() > localItem.lastModified.getTime() ) {
                        boolean recordUpdateDeleted = newItem.deleted;
                        items.mergeRecord(localItem, newItem);
                    }

                } else {        // or insert it if it's not there
                    // A deleted record that does not exist locally is not inserted.
                    if ( !newItem.deleted ) {

                        // A new user record replaces the session: the credential uuid is
                        // refreshed, the UI is told, the repositories are rebuilt for that user
                        // and the factory items are copied to it.
                        if (items instanceof UserStore) {
                            UserStore userItems = new UserStore(DatabaseUpgrader.database, userCredentials);
                            userItems.applyRemoteRecord(newItem);
                            UserSettings user = userItems.getUser(userCredentials.id);
                            // The lastSync time saved below then goes into the preference file for
                            // this new uuid.
                            userCredentials.uuid = user.uuid;
                            broadcastStringExtra("REFRESH_USERSESSION", "");
                            initRepositories(new IngestedRef(user));
                            ItemStore allItems = new ItemStore(DatabaseUpgrader.database, new IngestedRef(user));
                            allItems.copyFactoryItemsToUser();
                        } else {

                            if (items instanceof AnalysisConfigDao) {

                                AnalysisFilter newRecord = (AnalysisFilter)newItem;

                                // if the analysisconfig record already exists,
                                // delete it before inserting the analysisconfig record from the server
                                AnalysisConfigDao analysisConfigs = new AnalysisConfigDao(DatabaseUpgrader.database, userCredentials);
                                // Example: symptomId 7 and user id 3 give the clause
                                // reactioneventtype_id=7 AND user_id=3; the first matching row is
                                // deleted before the server's copy is inserted.
                                String filterClause = "reactioneventtype_id=" + newRecord.symptomId + " AND user_id=" +
                                        userCredentials.id;
                                ArrayList records = analysisConfigs.findWhere(filterClause);
                                AnalysisFilter existingRecord = null;
                                if ( records.size() > 0 ) {
                                    existingRecord = (AnalysisFilter) records.get(0);
                                }
                                if ( existingRecord != null ) {
                                    analysisConfigs.deleteById(existingRecord.id);
                                }
                                analysisConfigs.insertRecord((BaseRecord)newRecord);
                            } else {
                                items.insertRecord(newItem);
                            }
                        }
                    }
                }
            }

            DatabaseUpgrader.database.setTransactionSuccessful();

        } catch ( Exception e ) {
            // Any exception ends the page without marking the transaction successful and without
            // updating lastSync, so handlePullResponse reports an error.
            successfulMerges = false;
            e.printStackTrace();
        } finally {
            DatabaseUpgrader.database.endTransaction();
        }

        // update last pull timestamp
        if ( successfulMerges ) {
            iff = getSharedPreferences(userCredentials.uuid, Context.MODE_PRIVATE);
            String lastSyncProperty = "lastSync" + "_" + tableName;
            editor = iff.edit();
            editor.putLong(lastSyncProperty, newestTimestamp.getTime());
            // commit writes the preference to disk before returning.
            editor.commit();
        }

        return successfulMerges;
    }


    // queue a request for the sync handler thread
    public void enqueueRequest(ApiRequest httpRequest, String jsonRequest, String syncUuid, boolean singleObject) {

        // interrupt sync underway
        if ( !isSyncing && httpRequest.type != RequestType.ERROR_REPORT )
            return;

        // The request is reduced to primitives in a Bundle, with the type stored as its enum
        // ordinal, and handleSyncMessage rebuilds it; the handler runs messages in the order
        // posted.
        String uri = httpRequest.url;
        int messageType = httpRequest.type.ordinal();
        boolean isSilent = httpRequest.silent;

        Bundle data = new Bundle();
        data.putString("uuid", syncUuid);
        data.putBoolean("isSilent", isSilent);
        data.putString("url", uri);
        data.putInt("messageType", messageType);
        data.putString("json", jsonRequest);
        data.putBoolean("isSingleObject", singleObject);

        Message message = new Message();
        message.setData(data);
        handler.sendMessage(message);
    }


    /**
     * Makes one HTTP call and routes the reply; the handlers it calls may enqueue the next
     * request, which is how a sync proceeds step by step. A new ApiClient is built for each
     * message from the current userCredentials.
     */
    void handleSyncMessage(Message message){

        broadcastStringExtra("SYNC_ERROR_MESSAGE", null);

        Bundle b = message.getData();
        boolean isSilent = b.getBoolean("isSilent");
        String uri = b.getString("url");
        int type = b.getInt("messageType");
        boolean isSingleObject = b.getBoolean("isSingleObject");

        // The ordinal is turned back into a RequestType through values(), matching the ordinal
        // stored by enqueueRequest.
        RequestType requestType = RequestType.values()[type];
        ApiClient conn = new ApiClient(userCredentials);

        try {

            JSONObject httpResponse = null;

            // sync cloud requests
            if (requestType == RequestType.SYNCCLOUD_PUSH) {

                String jsonString = b.getString("json");
                httpResponse = conn.postJson(serverUrl, uri, jsonString, true);

                if (checkHttpStatus(httpResponse)) {    // hand off the response for processing
                    handlePushResponse(uri, httpResponse, isSingleObject);
                    lastUrl = uri;
                } else {
                    reportSyncError();
                }

            } else if (requestType == RequestType.SYNCCLOUD_PULL) {

                // A pull path identical to the last successful one means the stored time did not
                // move, so repeating it could loop; the sync ends with an error report instead.
                if (uri.equalsIgnoreCase(lastUrl)) {
                    reportSyncError();
                    return;
                }

                httpResponse = conn.getJson(serverUrl, uri, true, null);

                if (checkHttpStatus(httpResponse)) {    // process the response
                    handlePullResponse(uri, httpResponse);
                    lastUrl = uri;
                } else {
                    reportSyncError();
                    return;
                }

            } else if (requestType == RequestType.SYNCCLOUD_START_PUSH) {

                // A push-only start has no HTTP call of its own.
                continueSync();
            } else if (requestType == RequestType.ERROR_REPORT) {
                String jsonString = b.getString("json");
                // The reply to an error report is not examined.
                conn.postJson(serverUrl, uri, jsonString, true);
            } else if (requestType == RequestType.SERVICE_MESSAGE) {

                JSONObject response = conn.getJson(serverUrl, uri, true, null);

                // A failed status check clears isSyncing, so enqueueRequest drops the user-message
                // request queued below and the sync stops.
                if (checkHttpStatus(response)) {
                    handleServerMessage(response);
                    lastUrl = uri;
                }

                ApiRequest userMessageRequest = new ApiRequest(
                        RequestType.USER_MESSAGE,
                        serverUrl,
                        "/private/status/usermessage/",
                        HttpMethod.GET,
                        null,
                        true
                );
                enqueueRequest(userMessageRequest, null, null, true);

            } else if (requestType == RequestType.USER_MESSAGE) {

                JSONObject response = conn.getJson(serverUrl, uri, true, null);

                // finishSyncCycle runs whenever no diagnostic report is pending, including after a
                // failed status check, because it claims a fresh cycle of its own.
                boolean broadcastComplete = false;

                if (checkHttpStatus(response)) {
                    broadcastComplete = handleUserMessages(response);
                    lastUrl = uri;
                }

                // no diagnostic report is being posted, so start the pull now
                if (!broadcastComplete)
                    finishSyncCycle();

            } else if (requestType == RequestType.SYNCCLOUD_DIAGNOSTIC) {
                String jsonString = b.getString("json");
                httpResponse = conn.postJson(serverUrl, uri, jsonString, true);

                if (checkHttpStatus(httpResponse)) {    // hand off the response for processing
                    // The diagnostic path matches no table, so handlePushResponse applies nothing,
                    // and finishSyncCycle then starts the pull.
                    handlePushResponse(uri, httpResponse, isSingleObject);
                    lastUrl = uri;
                    finishSyncCycle();
                } else {
                    reportSyncError();
                }
            }

        } catch (ApiException httpException) {

            // A transport error ends the sync; the error text is also shown as a message unless
            // the request was marked silent.
            isSyncing = false;
            isSyncError = true;
            syncErrorType = null;
            syncErrorMessage = httpException.getMessage();

            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);
            broadcastStatusUpdate();

            if (!isSilent)
                broadcastError(httpException.getMessage());

        } catch (AuthException authException) {

            // An authentication failure also signs the user out locally through kickUserOut.
            isSyncing = false;
            isSyncError = true;
            syncErrorType = null;
            syncErrorMessage = authException.getMessage();

            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);

            broadcastStatusUpdate();
            kickUserOut();

        } catch (Exception e) {

            isSyncing = false;
            isSyncError = true;
            syncErrorType = null;
            syncErrorMessage = e.getMessage();

            broadcastBooleanExtra("IS_SYNCING", isSyncing);
            broadcastBooleanExtra("IS_SYNC_ERROR", isSyncError);
            broadcastSerializableExtra("SYNC_ERROR_TYPE", syncErrorType);
            broadcastStringExtra("SYNC_ERROR_MESSAGE", syncErrorMessage);

            broadcastStatusUpdate();
            e.printStackTrace();

            if (!isSilent)
                broadcastError("Sorry - couldn\'t connect to the cloud.");
        }
    }


    /**
     * Bound to the SyncThread looper; every posted Message is handled there, one at a time, by the
     * service instance given at construction.
     */
    private static class SyncHandler
    extends Handler {

        private Service mService;


        public SyncHandler(Service service, Looper looper) {
            super(looper);
            mService = service;
        }

        // This is executed on the worker thread!
        @Override
        public void handleMessage(Message message) {

            SyncCloudService4 service = (SyncCloudService4)mService;
            service.handleSyncMessage(message);
        }
    }


    /**
     * The report array is embedded in the body as JSON, not as a string; the same body goes to the
     * application's reportError and to the server, and the reply resumes the sync through
     * finishSyncCycle.
     */
    private void sendDiagnosticReport(JSONArray diagnosticList) {

        Log.i("SyncCloudService4", "diagnostic report = " + diagnosticList.toString());
        String uri = "/private/status/diagnosticreport/";
        Log.i("SyncCloudService4", "url = " + uri);

        long currentTime = new java.util.Date().getTime();
        String errorJson = "{\"reportTime\":\"" + currentTime + "\",\"username\":\"" + userCredentials.subjectName +
                "\",\"diagnosticReport\":" + diagnosticList.toString() + "}";

        MySymptomsApplication.getInstance().reportError(errorJson);

        ApiRequest errorReport = new ApiRequest(
                RequestType.SYNCCLOUD_DIAGNOSTIC,
                serverUrl,
                uri,
                HttpMethod.POST,
                null,
                true
        );
        enqueueRequest(errorReport, errorJson, null, true);
    }

}
