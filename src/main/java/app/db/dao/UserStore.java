/*
 * Keeps the local user row in the "user" table and exchanges it with a sync service as JSON
 * through the SyncDataSource methods. Rows are written from UserSettings fields into columns, with
 * the password column holding the AES-encrypted timeZone field, and read back by decrypting and
 * passing columns to the UserSettings constructor. Revision 0 marks local changes waiting to be
 * sent: updateUser sets it and getUserJson exports only then, while applyRemoteRecord and
 * mergeRecord set 1. createUser also seeds the new user's reaction event types, analysis
 * configuration and factory items and installs the session.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.db.DatabaseUpgrader;
import app.export.ItemStore;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStore implements SyncDataSource {

    private SQLiteDatabase database;
    /**
     * Supplies the current user's id and uuid to applyRemoteRecord, mergeRecord and getUserJson;
     * createUser replaces it with a freshly created session store.
     */
    private IngestedRef session;

    public UserStore(SQLiteDatabase database, IngestedRef session) {
        this.database = database;
        this.session = session;
    }

    private UserSettings queryUser(String query) {
        return queryUser(query, null);
    }

    /**
     * Returns only the first matching row, or null when nothing matches or the cursor is null;
     * query may be raw SQL with ? placeholders filled from selectionArgs.
     */
    private UserSettings queryUser(String query, String[] selectionArgs) {
        UserSettings loggedUser = null;
        boolean distinct = true;
        Cursor c = this.database.query(distinct, "user", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "analysiswindow", "hint", "loginattempts", "loginenabled", "showtipa", "showtipb", "username", "password", "email", "uuid", "useradttribs", "alwaysask", "alwaysshare", "analyticsoptedin", "dataoptedin"}, query, selectionArgs, null, null, null, null);
        if (c != null) {
            boolean hasRow = c.moveToFirst();
            if (hasRow) {
                long idd = c.getLong(c.getColumnIndex("_id"));
                long lastModified = c.getLong(c.getColumnIndex("lastmodified"));
                int revision = c.getInt(c.getColumnIndex("syncstatus"));
                boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;
                int analysisWindow = c.getInt(c.getColumnIndex("analysiswindow"));
                String hint = c.getString(c.getColumnIndex("hint"));
                int loginAttempts = c.getInt(c.getColumnIndex("loginattempts"));
                int loginEnabled = c.getInt(c.getColumnIndex("loginenabled"));
                int showTipsA = c.getInt(c.getColumnIndex("showtipa"));
                int showTipsB = c.getInt(c.getColumnIndex("showtipb"));
                String username = c.getString(c.getColumnIndex("username"));
                // The stored value is Base64 AES text; decrypt turns it back into plain text
                // before it reaches the object.
                String password = decrypt(c.getString(c.getColumnIndex("password")));
                String email = c.getString(c.getColumnIndex("email"));
                String uuid = c.getString(c.getColumnIndex("uuid"));
                String userattribs = c.getString(c.getColumnIndex("useradttribs"));
                boolean alwaysAsk = c.getInt(c.getColumnIndex("alwaysask")) != 0;
                boolean alwaysShare = c.getInt(c.getColumnIndex("alwaysshare")) != 0;
                boolean analyticsOptedIn = c.getInt(c.getColumnIndex("analyticsoptedin")) != 0;
                boolean dataOptedIn = c.getInt(c.getColumnIndex("dataoptedin")) != 0;
                // Arguments are positional, so their order has to match the UserSettings
                // constructor; insertRecord2 and updateRecord write the same columns from named
                // fields.
                loggedUser = new UserSettings(idd, new Date(lastModified), revision, deleted, analysisWindow, hint, loginAttempts, loginEnabled, showTipsA, showTipsB, username, password, email, uuid, userattribs, alwaysAsk, alwaysShare, analyticsOptedIn, dataOptedIn);
            }
            c.close();
        }
        return loggedUser;
    }

    public long insertUser(UserSettings UserSettings) {
        long results = -1;
        // Runs insertRecord2 inside a transaction; endTransaction commits only when
        // setTransactionSuccessful was reached, and -1 comes back when the insert fails.
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            results = insertRecord2(UserSettings);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
        return results;
    }

    public UserSettings getUser(long userId) {
        // The id goes straight into the WHERE text; the result is null when no row has that id.
        return queryUser("_id=" + userId);
    }

    public long insertRecord2(BaseRecord object) {
        long results = -1;
        // Non-null objects are cast to UserSettings, so any other BaseRecord subtype throws
        // ClassCastException here.
        if (object == null) {
            return -1;
        }
        UserSettings recObject = (UserSettings) object;
        ContentValues values = new ContentValues();
        // Column names don't follow field names: analysiswindow takes fontSize, hint takes theme,
        // loginattempts and loginenabled take reminderHour and reminderMinute, showtipa and
        // showtipb take startPage and maxResults, username takes locale, password takes the
        // encrypted timeZone and email takes region. Booleans are stored as 1 or 0 and read back
        // with != 0.
        values.put("lastmodified", Long.valueOf(recObject.lastModified.getTime()));
        values.put("syncstatus", Integer.valueOf(recObject.revision));
        values.put("deleted", Boolean.valueOf(recObject.deleted));
        values.put("analysiswindow", Integer.valueOf(recObject.fontSize));
        values.put("hint", recObject.theme);
        values.put("loginattempts", Integer.valueOf(recObject.reminderHour));
        values.put("loginenabled", Integer.valueOf(recObject.reminderMinute));
        values.put("showtipa", Integer.valueOf(recObject.startPage));
        values.put("showtipb", Integer.valueOf(recObject.maxResults));
        values.put("username", recObject.locale);
        values.put("password", encrypt(recObject.timeZone));
        values.put("email", recObject.region);
        values.put("uuid", recObject.uuid);
        values.put("useradttribs", recObject.userAttribs);
        values.put("alwaysask", Boolean.valueOf(recObject.alwaysAsk));
        values.put("alwaysshare", Boolean.valueOf(recObject.alwaysShare));
        values.put("analyticsoptedin", Boolean.valueOf(recObject.analyticsOptedIn));
        values.put("dataoptedin", Boolean.valueOf(recObject.dataOptedIn));
        try {
            // Returns the new row id, or -1 when SQLite rejects the row or the call throws.
            results = this.database.insert("user", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public boolean applyRemoteRecord(BaseRecord remoteRecord) throws JSONException {
        // Only the fields parseUser reads are taken from the remote JSON; the local row keeps its
        // own values for fontSize, theme, timeZone and the other columns parseUser does not set.
        UserSettings remoteRec = parseUser(remoteRecord.json);
        UserSettings user = getUser(this.session.id);
        user.uuid = remoteRec.uuid;
        user.locale = remoteRec.locale;
        user.lastModified = remoteRec.lastModified;
        user.deleted = remoteRec.deleted;
        user.alwaysAsk = remoteRec.alwaysAsk;
        user.alwaysShare = remoteRec.alwaysShare;
        user.analyticsOptedIn = remoteRec.analyticsOptedIn;
        user.dataOptedIn = remoteRec.dataOptedIn;
        user.userAttribs = remoteRec.userAttribs;
        // 1 marks the row as matching the server, so getUserJson will not send it back.
        user.revision = 1;
        return updateRecord(user);
    }

    public UserSettings findByUsername(String username) {
        UserSettings loggedUser = null;
        // case-insensitive match on the user name, first row by id
        Cursor c = this.database.query(true, "user", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "analysiswindow", "hint", "loginattempts", "loginenabled", "showtipa", "showtipb", "username", "password", "email", "uuid", "useradttribs", "alwaysask", "alwaysshare", "analyticsoptedin", "dataoptedin"}, "username=? COLLATE NOCASE", new String[]{String.valueOf(username)}, null, null, "_id", null);
        if (c != null) {
            boolean hasRow = c.moveToFirst();
            if (hasRow) {
                long idd = c.getLong(c.getColumnIndex("_id"));
                long lastModified = c.getLong(c.getColumnIndex("lastmodified"));
                int revision = c.getInt(c.getColumnIndex("syncstatus"));
                boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;
                int analysisWindow = c.getInt(c.getColumnIndex("analysiswindow"));
                String hint = c.getString(c.getColumnIndex("hint"));
                int loginAttempts = c.getInt(c.getColumnIndex("loginattempts"));
                int loginEnabled = c.getInt(c.getColumnIndex("loginenabled"));
                int showTipsA = c.getInt(c.getColumnIndex("showtipa"));
                int showTipsB = c.getInt(c.getColumnIndex("showtipb"));
                String email = c.getString(c.getColumnIndex("email"));
                String password = decrypt(c.getString(c.getColumnIndex("password")));
                String uuid = c.getString(c.getColumnIndex("uuid"));
                String userattribs = c.getString(c.getColumnIndex("useradttribs"));
                boolean alwaysAsk = c.getInt(c.getColumnIndex("alwaysask")) != 0;
                boolean alwaysShare = c.getInt(c.getColumnIndex("alwaysshare")) != 0;
                boolean analyticsOptedIn = c.getInt(c.getColumnIndex("analyticsoptedin")) != 0;
                boolean dataOptedIn = c.getInt(c.getColumnIndex("dataoptedin")) != 0;
                loggedUser = new UserSettings(idd, new Date(lastModified), revision, deleted, analysisWindow, hint, loginAttempts, loginEnabled, showTipsA, showTipsB, username, password, email, uuid, userattribs, alwaysAsk, alwaysShare, analyticsOptedIn, dataOptedIn);
            }
            c.close();
        }
        return loggedUser;
    }

    @Override
    public boolean updateRecord(BaseRecord object) {
        UserSettings recObject = (UserSettings) object;
        ContentValues values = new ContentValues();
        // Same column mapping as insertRecord2; lastModified has to be non-null or getTime throws
        // before anything is written.
        values.put("lastmodified", Long.valueOf(recObject.lastModified.getTime()));
        values.put("syncstatus", Integer.valueOf(recObject.revision));
        values.put("deleted", Boolean.valueOf(recObject.deleted));
        values.put("analysiswindow", Integer.valueOf(recObject.fontSize));
        values.put("hint", recObject.theme);
        values.put("loginattempts", Integer.valueOf(recObject.reminderHour));
        values.put("loginenabled", Integer.valueOf(recObject.reminderMinute));
        values.put("showtipa", Integer.valueOf(recObject.startPage));
        values.put("showtipb", Integer.valueOf(recObject.maxResults));
        values.put("username", recObject.locale);
        values.put("password", encrypt(recObject.timeZone));
        values.put("email", recObject.region);
        values.put("uuid", recObject.uuid);
        values.put("useradttribs", recObject.userAttribs);
        values.put("alwaysask", Boolean.valueOf(recObject.alwaysAsk));
        values.put("alwaysshare", Boolean.valueOf(recObject.alwaysShare));
        values.put("analyticsoptedin", Boolean.valueOf(recObject.analyticsOptedIn));
        values.put("dataoptedin", Boolean.valueOf(recObject.dataOptedIn));
        boolean result = false;
        try {
            // Matched by id in the WHERE text; false when no row has that id or the update throws.
            if (this.database.update("user", values, "_id=" + recObject.id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteUser(long userId) {
        boolean result = false;
        try {
            // True only when a row with that id was removed.
            if (this.database.delete("user", "_id=" + userId, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public ArrayList getAllUsers() {
        ArrayList returnList = new ArrayList();
        // Ordered by _id with every row's password decrypted; an empty table gives an empty list.
        Cursor c = this.database.query("user", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "analysiswindow", "hint", "loginattempts", "loginenabled", "showtipa", "showtipb", "username", "password", "email", "uuid", "useradttribs", "alwaysask", "alwaysshare", "analyticsoptedin", "dataoptedin"}, null, null, null, null, "_id");
        if (c != null) {
            boolean hasRow = c.moveToFirst();
            if (hasRow) {
                for (int i = 0; i < c.getCount(); i++) {
                    long idd = c.getLong(c.getColumnIndex("_id"));
                    long lastModified = c.getLong(c.getColumnIndex("lastmodified"));
                    int revision = c.getInt(c.getColumnIndex("syncstatus"));
                    boolean deleted = c.getInt(c.getColumnIndex("deleted")) != 0;
                    int analysisWindow = c.getInt(c.getColumnIndex("analysiswindow"));
                    String hint = c.getString(c.getColumnIndex("hint"));
                    int loginAttempts = c.getInt(c.getColumnIndex("loginattempts"));
                    int loginEnabled = c.getInt(c.getColumnIndex("loginenabled"));
                    int showTipsA = c.getInt(c.getColumnIndex("showtipa"));
                    int showTipsB = c.getInt(c.getColumnIndex("showtipb"));
                    String username = c.getString(c.getColumnIndex("username"));
                    String password = decrypt(c.getString(c.getColumnIndex("password")));
                    String email = c.getString(c.getColumnIndex("email"));
                    String uuid = c.getString(c.getColumnIndex("uuid"));
                    String userattribs = c.getString(c.getColumnIndex("useradttribs"));
                    boolean alwaysAsk = c.getInt(c.getColumnIndex("alwaysask")) != 0;
                    boolean alwaysShare = c.getInt(c.getColumnIndex("alwaysshare")) != 0;
                    boolean analyticsOptedIn = c.getInt(c.getColumnIndex("analyticsoptedin")) != 0;
                    boolean dataOptedIn = c.getInt(c.getColumnIndex("dataoptedin")) != 0;
                    returnList.add(new UserSettings(idd, new Date(lastModified), revision, deleted, analysisWindow, hint, loginAttempts, loginEnabled, showTipsA, showTipsB, username, password, email, uuid, userattribs, alwaysAsk, alwaysShare, analyticsOptedIn, dataOptedIn));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return returnList;
    }

    public Cursor queryUserCursor(String query) {
        // Returns the raw cursor, distinct and ordered by username, with the password column still
        // encrypted; the caller owns it and has to close it.
        return this.database.query(true, "user", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "analysiswindow", "hint", "loginattempts", "loginenabled", "showtipa", "showtipb", "username", "password", "email", "uuid", "useradttribs", "alwaysask", "alwaysshare", "analyticsoptedin", "dataoptedin"}, query, null, null, null, "username", null);
    }

    private UserSettings parseUser(JSONObject remoteObject) throws JSONException {
        UserSettings remoteRecord = new UserSettings();
        // getString, getLong and getBoolean throw JSONException when a key is missing, so a remote
        // object lacking any of these fields aborts the whole parse. Remote "id" becomes the local
        // uuid and "username" becomes locale.
        remoteRecord.uuid = remoteObject.getString("id");
        remoteRecord.locale = remoteObject.getString("username");
        remoteRecord.lastModified = new Date(remoteObject.getLong("lastModified"));
        remoteRecord.deleted = remoteObject.getBoolean("deleted");
        remoteRecord.alwaysAsk = remoteObject.getBoolean("alwaysAsk");
        remoteRecord.alwaysShare = remoteObject.getBoolean("alwaysShare");
        remoteRecord.analyticsOptedIn = remoteObject.getBoolean("analyticsOptedIn");
        remoteRecord.dataOptedIn = remoteObject.getBoolean("dataOptedIn");
        remoteRecord.userAttribs = remoteObject.getString("userAttribs");
        // Always 1, since a parsed record reflects the server's copy.
        remoteRecord.revision = 1;
        return remoteRecord;
    }

    public boolean saveUser(UserSettings record) {
        boolean result = false;
        // Wraps updateUser, which marks the row as a local change; commits only when
        // setTransactionSuccessful is reached.
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            result = updateUser(record);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    private String keyHead() {
        // keyHead appends keyMiddle; keyBytes then places this between its prefix and keyTail.
        return "dilK2i5" + keyMiddle();
    }

    public boolean updateUser(UserSettings record) {
        // Stamping the current time and revision 0 marks the row as a local change, so getUserJson
        // includes it in the next upload.
        record.lastModified = new Date();
        record.revision = 0;
        return updateRecord(record);
    }

    public UserSettings createUser(String user, String pw, String region) {
        UserSettings record = new UserSettings();
        record.revision = 0;
        Date date = new Date();
        // lastModified starts at the epoch, 0 ms.
        date.setTime(0);
        record.lastModified = date;
        record.locale = user;
        record.timeZone = pw;
        record.region = region;
        // Defaults for a brand-new user; the user name goes to locale and the password to
        // timeZone, so they land in the username and password columns.
        record.fontSize = 48;
        record.startPage = 1;
        record.dataOptedIn = false;
        record.alwaysAsk = true;
        record.alwaysShare = false;
        record.analyticsOptedIn = false;
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("isFirstLogin", true);
            JSONObject jobj2 = new JSONObject();
            jobj2.accumulate("firstTime_OrganizerSearch", true);
            jobj2.accumulate("firstTime_IngredientQuantityDialog", true);
            jobj2.accumulate("firstTime_QuantityDialog", true);
            jObj.accumulate("firstTime", jobj2);
            jObj.accumulate("country", Locale.getDefault().getCountry());
            // userType 1 is added unless the name is "You" or "Your" compared ignoring case; e.g.
            // "you" gets no userType, "Sam" gets 1.
            if (!(user.equalsIgnoreCase("You") || user.equalsIgnoreCase("Your"))) {
                jObj.put("userType", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        record.userAttribs = jObj.toString();
        // A random uuid identifies the user to sync; insertUser then returns the row id, or -1 on
        // failure.
        record.uuid = UUID.randomUUID().toString();
        record.id = insertUser(record);
        // The session is installed before the DAOs below are built, and each of them receives the
        // newly created session store.
        SessionManager.getInstance().setSession(record);
        this.session = SessionManager.createSessionStore();
        ReactionEventTypeDao retDao = new ReactionEventTypeDao(this.database, this.session);
        // Rows with user_id 0 serve as templates; each copy keeps name, uuid and flags, takes the
        // new user's id in creationTime, and gets revision 0 with the current time so it counts as
        // a local change.
        String selection = "user_id = " + 0;
        // copy the default (user_id 0) reaction event types to the new user
        Iterator it = retDao.findWhere(selection).iterator();
        while (it.hasNext()) {
            IngestedEntry ret = (IngestedEntry) it.next();
            IngestedEntry ret2 = new IngestedEntry();
            ret2.name = ret.name;
            ret2.creationTime = record.id;
            ret2.uuid = ret.uuid;
            ret2.isFactory = ret.isFactory;
            ret2.isItem = ret.isItem;
            ret2.isLocked = ret.isLocked;
            ret2.position = ret.position;
            ret2.isSymptom = ret.isSymptom;
            ret2.lastModified = new Date();
            ret2.revision = 0;
            retDao.insertInTransaction(ret2);
        }
        // Called with -1 and the new user's id; what those arguments select is decided inside
        // AnalysisConfigDao.
        new AnalysisConfigDao(this.database, this.session).getOrCreate(-1L, record.id);
        try {
            // This transaction runs on the static DatabaseUpgrader.database, not this.database; a
            // throwing copy is logged and the transaction ends without commit, while the created
            // user is still returned.
            DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);
            new ItemStore(this.database, this.session).copyFactoryItemsToUser();
            DatabaseUpgrader.database.setTransactionSuccessful();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            DatabaseUpgrader.database.endTransaction();
        }
        return record;
    }

    public JSONArray getUserJson() {
        // Looks the user up by the session uuid; the array holds one object when revision is 0 and
        // is empty otherwise.
        UserSettings UserSettings = (UserSettings) findByUuid(this.session.uuid);
        JSONArray jArr = new JSONArray();
        if (UserSettings.revision == 0) {
            jArr.put(UserSettings.toJson());
        }
        return jArr;
    }

    private UserSettings parseUserHeader(JSONObject remoteObject) throws JSONException {
        // Reads only id and lastModified, which is all parseList and parseSuccessList put into
        // their header records.
        UserSettings remoteRecord = new UserSettings();
        remoteRecord.uuid = remoteObject.getString("id");
        remoteRecord.lastModified = new Date(remoteObject.getLong("lastModified"));
        return remoteRecord;
    }

    public UserSettings createExistingUser(String user, String pw, String region) {
        UserSettings record = new UserSettings();
        // Differs from createUser: revision 1, dataOptedIn true, isFirstLogin false, no country or
        // userType, uuid null, and no session, reaction types, analysis config or items are set
        // up.
        record.revision = 1;
        Date date = new Date();
        date.setTime(0);
        record.lastModified = date;
        record.locale = user;
        record.timeZone = pw;
        record.region = region;
        record.fontSize = 48;
        record.startPage = 1;
        record.dataOptedIn = true;
        record.alwaysAsk = true;
        record.alwaysShare = false;
        record.analyticsOptedIn = false;
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("isFirstLogin", false);
            JSONObject jobj2 = new JSONObject();
            jobj2.accumulate("firstTime_OrganizerSearch", true);
            jobj2.accumulate("firstTime_IngredientQuantityDialog", true);
            jobj2.accumulate("firstTime_QuantityDialog", true);
            jObj.accumulate("firstTime", jobj2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        record.userAttribs = jObj.toString();
        record.uuid = null;
        record.id = insertUser(record);
        return record;
    }

    public String encrypt(String password) {
        String encrypted = null;
        // Null in gives null out; any cipher failure is logged and also yields null.
        if (password == null) {
            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes(), "AES");
        try {
            // "AES" without a mode leaves mode and padding to the provider default; init mode 1 is
            // Cipher.ENCRYPT_MODE. getBytes uses the platform default charset and flag 0 is
            // Base64.DEFAULT.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(1, skeySpec);
            encrypted = Base64.encodeToString(cipher.doFinal(password.getBytes()), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    @Override
    public long insertRecord(BaseRecord localRecord) throws JSONException {
        // Builds the record from the full remote JSON; parseUser does not set timeZone, so the
        // password column gets whatever a new UserSettings holds there, passed through encrypt.
        return insertRecord2(parseUser(localRecord.json));
    }

    @Override
    public boolean mergeRecord(BaseRecord baseRecord, BaseRecord remoteRecord) throws JSONException {
        // Same copy as applyRemoteRecord; true is returned whatever updateRecord reports, after
        // the session is refreshed.
        UserSettings remoteRec = parseUser(remoteRecord.json);
        if (remoteRec != null) {
            UserSettings user = getUser(this.session.id);
            user.uuid = remoteRec.uuid;
            user.locale = remoteRec.locale;
            user.lastModified = remoteRec.lastModified;
            user.deleted = remoteRec.deleted;
            user.alwaysAsk = remoteRec.alwaysAsk;
            user.alwaysShare = remoteRec.alwaysShare;
            user.analyticsOptedIn = remoteRec.analyticsOptedIn;
            user.dataOptedIn = remoteRec.dataOptedIn;
            user.userAttribs = remoteRec.userAttribs;
            user.revision = 1;
            updateRecord(user);
        }
        SessionManager.getInstance().refreshSession();
        return true;
    }

    @Override
    public ArrayList parseList(JSONObject jObj) {
        ArrayList ret = new ArrayList();
        try {
            // Expects an "objects" array; each entry becomes a header record carrying its full
            // JSON in json for insertRecord or mergeRecord. A JSONException stops parsing and
            // returns the entries collected so far, or an empty list if "objects" is missing.
            JSONArray jArr = jObj.getJSONArray("objects");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject uObj = (JSONObject) jArr.get(i);
                BaseRecord obj = parseUserHeader(uObj);
                if (obj != null) {
                    obj.json = uObj;
                    ret.add(obj);
                }
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    // AES key assembled from several Base64 fragments
    public byte[] keyBytes() {
        // Parts are joined as "Qpd+", keyHead, keyTail and decoded with Base64.DEFAULT; encrypt
        // and decrypt both rebuild the key this way on each call.
        return Base64.decode(("Qpd+" + keyHead()) + keyTail(), 0);
    }

    @Override
    public BaseRecord findByUuid(String uuid) {
        // Bound as a ? argument; String.valueOf turns a null uuid into the text "null". Null when
        // no row matches.
        return queryUser("uuid=?", new String[]{String.valueOf(uuid)});
    }

    @Override
    public ArrayList parseSuccessList(JSONObject jObj) {
        ArrayList ret = new ArrayList();
        try {
            // Reads the "success" array into header records without attaching json; a
            // JSONException returns what was collected so far.
            JSONArray jArr = jObj.getJSONArray("success");
            for (int i = 0; i < jArr.length(); i++) {
                ret.add(parseUserHeader((JSONObject) jArr.get(i)));
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    private String keyTail() {
        // Last fragment of the key string that keyBytes decodes.
        return "DV9I0WCMXdk=";
    }

    public String decrypt(String password) {
        if (password == null) {
            return null;
        }
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes(), "AES");
        // Input is Base64 text from encrypt; init mode 2 is Cipher.DECRYPT_MODE with the same
        // provider-default AES transformation and the same key.
        byte[] byteData = Base64.decode(password, 0);
        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(2, skeySpec);
            decrypted = cipher.doFinal(byteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes become a String with the platform default charset, matching getBytes in encrypt.
        return new String(decrypted);
    }

    private String keyMiddle() {
        // Middle fragment, appended by keyHead.
        return "CbCHB4TScO8UME9QFMANe";
    }
}
