/*
 * Application object holding process-wide state: static flags and server addresses read by sync
 * code and screens, plus a database, a sync manager and a purchase helper created in onCreate.
 * getInstance() returns null until onCreate has run. Its helpers load or create the settings row
 * and today's timespan, gate and start cloud sync through SyncCloudService4, check whether an
 * event type was logged in the last two hours, and forward error reports.
 */
package com.teldanex.mysymptoms;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

import app.altano.AltaNoService;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.ExportConfigDao;
import app.db.dao.IngestedEventStore;
import app.model.EventType;
import app.model.Profile;
import app.model.Timespan;
import app.model.UserSettings;
import base.core.app.state.AppState;
import app.camera.DiaryPageFragment;

import com.teldanex.mysymptomsbase.synccloud.SyncCloudClient;
import com.teldanex.mysymptomsbase.synccloud.SyncCloudService4;

import java.util.ArrayList;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MySymptomsApplication extends MultiDexApplication {
    public static String appVersion = null;
    /**
     * Assigned at the start of onCreate; getInstance() returns null before that.
     */
    private static MySymptomsApplication instance = null;
    public static boolean router;
    public static boolean debugMode;
    public static boolean premiumUser;
    public static boolean firstLaunch;
    /**
     * The volatile flags and messages here are read and written from more than one thread, so each
     * write is seen by other threads' next read.
     */
    public static volatile boolean syncPending = false;
    public static volatile boolean pushPending;
    public static volatile boolean pullPending;
    public static volatile boolean refreshPending;
    public static volatile boolean uploadPending;
    public static volatile String statusMessage = "";
    public static volatile String pendingMessage;
    public static volatile boolean autoSyncEnabled = true;
    /**
     * Read by startSyncCloudService, triggerSync and RestoreActivity to tell whether a sync is
     * active.
     */
    public static boolean syncRunning;
    public static boolean notifyEnabled;
    public static boolean researchDisabled;
    public static boolean showTabs;
    public static volatile boolean sessionStarted;
    public static volatile boolean restoreInProgress;
    public static volatile SyncCloudClient syncCloudClient;
    /**
     * Passed as-is to every SyncCloudService4 start call.
     */
    public static String syncToken = "";
    /**
     * Defaults; onCreate replaces both with one address when the mysymptoms.server system property
     * is set.
     */
    public static String cloudBaseUrl = "https://portal.example";
    public static String syncUrl = "https://api.portal.example";
    private LitePremiumPurchaseListener reminderManager;
    public Timespan currentDay;
    public volatile Context appContext;
    public volatile DatabaseUpgrader database;
    public volatile AppState appState;
    public volatile String currentUserId = null;
    public volatile DiaryPageFragment viewState = null;
    public volatile Profile settings;
    public volatile AltaNoService syncManager;
    /** Set when the user chose to register rather than log in. */
    public static boolean debugLogging;

    public MySymptomsApplication() {
        new HashMap<>();
    }

    public void placeholder() {
    }

    public static MySymptomsApplication getInstance() {
        return instance;
    }

    /**
     * Returns the first row from an unfiltered AppConfigDao query. If there are none, it inserts a
     * default Profile for the current session's id and returns that, so later calls find the
     * stored row.
     */
    public Profile loadSettings() {
        AppConfigDao appConfigDao = new AppConfigDao(DatabaseUpgrader.database);
        ArrayList query = appConfigDao.query("");
        // The short-circuit && skips size() when query is null.
        if ((query != null) && (query.size() > 0)) {
            return (Profile) query.get(0);
        }
        Profile profile = new Profile(-1L, 3.0f, 0, -2, -1L, SessionManager.getInstance().getSession().id, false, true);
        appConfigDao.insertWithTransaction(profile);
        return profile;
    }

    /**
     * Returns the first export config stored for the current session's user id; if there is none,
     * it builds, stores and returns a new Timespan.
     */
    public Timespan getOrCreateToday() {
        ExportConfigDao exportConfigDao = new ExportConfigDao(DatabaseUpgrader.database);
        ArrayList queryExportConfigs = exportConfigDao.queryExportConfigs("user_id=" + SessionManager.getInstance().getSession().id);
        if ((queryExportConfigs != null) && (queryExportConfigs.size() > 0)) {
            return (Timespan) queryExportConfigs.get(0);
        }
        GregorianCalendar gregorianCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        // Today's midnight.
        gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(Calendar.MINUTE, 0);
        gregorianCalendar.set(Calendar.SECOND, 0);
        gregorianCalendar.set(Calendar.MILLISECOND, 0);
        // Captured before the date fields change below, so time keeps today's midnight.
        Date time = gregorianCalendar.getTime();
        gregorianCalendar.set(Calendar.YEAR, 2010);
        gregorianCalendar.set(Calendar.MONTH, 0);
        // With the default lenient calendar, day 0 of January 2010 rolls back to 31 December 2009,
        // so time2 is midnight on that date.
        gregorianCalendar.set(Calendar.DAY_OF_MONTH, 0);
        Date time2 = gregorianCalendar.getTime();
        // The earlier date is passed first and today's midnight second, both as milliseconds since
        // the epoch.
        Timespan timespan = new Timespan(-1L, time2.getTime(), time.getTime(), SessionManager.getInstance().getSession().id);
        // The id returned by the insert replaces the -1 placeholder, so the caller gets the stored
        // id.
        timespan.id = exportConfigDao.insertExportConfig(timespan);
        return timespan;
    }

    private String getFirstSegment() {
        return "8HfRHi3edqxg/5XBa6bdGHwojMJAroX4Zdc5FQ+UjTAaeE3YbVK24Eucsn0LL43EayqX454/GQspAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
    }

    private String getLastSegment() {
        return "GHag0E3iMQkl8fCM1QoFKPZ4NglU8uuyxD6En9cQXEdZxnVeNpvLMxq17P+FJgVr1/FfR5pSxv+i3/nHLzrd6j8Lm+wIDAQAB";
    }

    private String getSecondSegment() {
        return "knAYlCayPRxCwbpWXAtCb7cA5KydUjKTdnRjFF0JyhPhB6BVzs6JmupDT4rPvaqaVxlMoNLMwO";
    }

    private String getThirdSegment() {
        return "u2b9BJ8vC8ExEkEvxL6vgrboC009kF+Iajv6ADUV0CYCBYRkYnSmg9iCGUF5PKP1eRzdxx8LpJ8VrhSrfmXZn7R0dfS/RxWJ18/vz";
    }

    /**
     * Concatenates four parts in order: the first segment reversed character by character, the
     * second unchanged, the third with every E replaced by w, then the last unchanged. Editing any
     * of those strings changes the result.
     */
    public String assembleSegments() {
        return new StringBuilder(getFirstSegment()).reverse().toString() + getSecondSegment() + getThirdSegment().replace("E", "w") + getLastSegment();
    }

    public LitePremiumPurchaseListener getReminderManager() {
        return this.reminderManager;
    }

    /**
     * Non-forced request: it pushes only when the session has dataOptedIn set.
     */
    public void requestSync() {
        triggerSync(false);
    }

    public void startSyncCloudService() {
        // Skipped while a sync is running. Otherwise sync needs a timeZone longer than 5
        // characters, a non-null locale, a context and dataOptedIn; a 5-character timeZone fails.
        if (!syncRunning) {
            UserSettings session = SessionManager.getInstance().getSession();
            String str = session.timeZone;
            if (str != null && str.length() > 5 && session.locale != null && this.appContext != null && session.dataOptedIn) {
                if (!syncRunning) {
                    // Uses startSync, whereas triggerSync uses startPush with the same arguments.
                    SyncCloudService4.startSync(this.appContext, SessionManager.createSessionStore(), MySymptomsActivity.billingEnabled, sessionStarted, syncToken, this.currentUserId);
                    // Shared (quarantined) items go to the item database with it.
                    this.syncManager.syncPending();
                }
            } else {
                // Reports which checked fields were null and the opt-in value, then returns
                // without starting anything.
                reportError("startSyncCloudService:failed to start sync - passwordnull:" + (session.locale == null) + " - mContextnull:"
                        + (this.appContext == null) + " - dataOptedIn:" + session.dataOptedIn);
            }
        }
    }

    public void stopSyncCloudService() {
        SyncCloudService4.stopSync(this.appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the database is built, because DatabaseUpgrader receives getInstance() and
        // would get null otherwise.
        instance = this;
        try {
            // If the package lookup fails, appVersion stays null and startup continues.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A setting of the host (tests, the start command) points the cloud addresses elsewhere.
        String server = System.getProperty("mysymptoms.server");
        // Both addresses take the same value when the property is present.
        if (server != null) {
            cloudBaseUrl = server;
            syncUrl = server;
        }
        this.database = new DatabaseUpgrader(getInstance());
        // The database is opened before the sync manager and purchase helper are created and
        // started.
        this.database.open();
        this.syncManager = new AltaNoService(this);
        this.syncManager.start();
        this.reminderManager = new LitePremiumPurchaseListener(this);
        this.reminderManager.restorePurchases();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Does nothing while a sync runs or when autoSyncEnabled is false. force skips only the
     * dataOptedIn requirement; every other session check still applies.
     */
    public void triggerSync(boolean force) {
        if (!syncRunning && autoSyncEnabled) {
            UserSettings session = SessionManager.getInstance().getSession();
            String str = session.timeZone;
            if (str != null && str.length() > 5 && session.locale != null && this.appContext != null && (session.dataOptedIn || force) && (!syncRunning || autoSyncEnabled)) {
                SyncCloudService4.startPush(this.appContext, SessionManager.createSessionStore(), MySymptomsActivity.billingEnabled, sessionStarted, syncToken, this.currentUserId);
            }
        }
    }

    public boolean hasRecentEvent(String eventTypeName) {
        // Quotes are doubled so the name stays a single literal in the where clause.
        String escapedName = eventTypeName == null ? null : eventTypeName.replace("'", "''");
        // For example, the name it's becomes it''s. An unknown name returns an empty list and
        // makes the method answer false.
        ArrayList queryTypesByPosition = new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name='" + escapedName + "'");
        if (queryTypesByPosition.size() <= 0) {
            return false;
        }
        EventType eventType = (EventType) queryTypesByPosition.get(0);
        Date date = new Date(System.currentTimeMillis());
        // Counts active events of that type in the closed window from 7,200,000 ms (two hours) ago
        // to now; at 14:00 the window runs from 12:00 to 14:00.
        if (new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("ingestedeventtype_id=" + eventType.recordId + " AND datetime>=" + new Date(System.currentTimeMillis() - 7200000L).getTime() + " AND datetime<=" + date.getTime()).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Makes four calls on com.crashlytics.android.a_2 in order: the session store's id, a call
     * with no arguments, the message, and a new Exception with text REPORT that is passed along,
     * not thrown.
     */
    public void reportError(String message) {
        com.crashlytics.android.a_2.b(SessionManager.createSessionStore().id);
        com.crashlytics.android.a_2.E();
        com.crashlytics.android.a_2.a(message);
        com.crashlytics.android.a_2.a(new Exception("REPORT"));
    }
}
