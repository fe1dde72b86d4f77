/*
 * Stores and reads rows of the ingestedtoingested table, each linking a parent ingested item to a
 * child item with a quantity and a serving size, and each scoped to the session user's uuid. The
 * plain methods run directly on the given database. The InTransaction variants wrap one plain
 * method between DatabaseUpgrader.beginTransaction and endTransaction, and they mark success
 * unless an exception reaches them. The finders take a raw SQL WHERE fragment: findChildUuids and
 * findLinks append the user filter, while queryLinks and describeChildren use the fragment as
 * given. describeChildren turns child uuids into names through an IngestedStore built on the same
 * database and session.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;

import java.util.ArrayList;
import java.util.HashSet;

public class IngestedLinkDao {

    private SQLiteDatabase db;
    private IngestedRef session;
    /**
     * Used only by describeChildren to look up child names, and it shares this database and
     * session.
     */
    private IngestedStore ingestedDao;

    public IngestedLinkDao(SQLiteDatabase db, IngestedRef session) {
        this.db = db;
        this.session = session;
        ingestedDao = new IngestedStore(db, session);
    }

    /**
     * The user column always comes from session.uuid, whatever user the link carries. Returns the
     * new row id, or -1 when SQLite rejects the row or the insert throws.
     */
    public long insertLink(IngredientLink link) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ingestedparentuuid", link.parentUuid);
        contentValues.put("ingestedchilduuid", link.childUuid);
        contentValues.put("quantity", link.quantity);
        contentValues.put("servingsizeuuid", link.servingSizeId);
        contentValues.put("user", this.session.uuid);

        long rowId = -1;
        try {
            rowId = db.insert("ingestedtoingested", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }
    /**
     * insertLink catches its own exceptions and reports failure only as -1, so
     * setTransactionSuccessful is still reached and endTransaction commits whatever was written.
     */
    public long insertLinkInTransaction(IngredientLink link) {
        DatabaseUpgrader.beginTransaction(this.db);
        long rowId = -1;
        try {
            rowId = insertLink(link);
            this.db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }

        return rowId;
    }

    /**
     * The caller's selection must be a complete condition, because the user clause is appended
     * with a leading AND. Duplicate child uuids collapse in the set, and no match gives an empty
     * set.
     */
    public HashSet findChildUuids(String selection) {
        selection += " AND user='" + this.session.uuid + "'";
        HashSet<String> links = new HashSet<>();
        Cursor c = db.query(true, "ingestedtoingested",  new String[] {"ingestedchilduuid"}, selection, null, null, null, null, null);

        if (c != null) {
            boolean firstRow = c.moveToFirst();

            if (firstRow) {
                // The count comes from getCount after moveToFirst has succeeded, so each row is
                // read once and moveToNext moves the cursor on for the next pass.
                for (int i = 0; i < c.getCount(); i++) {
                    String childUUID = c.getString(c.getColumnIndex("ingestedchilduuid"));
                    links.add(childUUID);
                    c.moveToNext();
                }
            }

            c.close();
        }
        return links;
    }

    /**
     * Points the user's links to a replaced item at the item that replaced it, as recorded in
     * ingestedchanges. Returns true when a link was changed.
     */
    public boolean updateLinksFor(String oldUuid) {
        boolean success = false;
        try {
            // The EXISTS guard skips users' links when no ingestedchanges row matches, which keeps
            // the subquery from setting ingestedchilduuid to NULL. For example, with
            // ingestedchanges holding uuid A mapped to B, this user's links to child A now point
            // at B.
            db.execSQL("UPDATE ingestedtoingested SET ingestedchilduuid=(SELECT ingested_uuid FROM ingestedchanges WHERE uuid=?)"
                    + " WHERE ingestedchilduuid=? AND user=? AND EXISTS (SELECT 1 FROM ingestedchanges WHERE uuid=?)",
                    new Object[] {oldUuid, oldUuid, String.valueOf(session.uuid), oldUuid});
            // changes() reports how many rows the last statement on this connection modified. Two
            // relinked rows give 2, so success becomes true.
            Cursor c = db.rawQuery("SELECT changes()", null);
            success = c.moveToFirst() && c.getInt(0) > 0;
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public boolean deleteByParentUuid(String parentUuid) {
        boolean success = false;

        try {
            // String.valueOf turns a null parentUuid into the text "null", so no row matches and
            // the call returns false without throwing.
            success = db.delete("ingestedtoingested","ingestedparentuuid=? AND user=?", new String[] {String.valueOf(parentUuid), String.valueOf(session.uuid)}) > 0;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }
    /**
     * Same row mapping as queryLinks, but only rows owned by the session user are returned. An
     * empty result gives an empty list.
     */
    public ArrayList findLinks(String selection) {
        selection += " AND user='" + this.session.uuid + "'";
        ArrayList<IngredientLink> links = new ArrayList<>();
        Cursor c = db.query(true, "ingestedtoingested",  new String[] {"_id", "ingestedparentuuid", "ingestedchilduuid", "quantity", "servingsizeuuid", "user"}, selection, null, null, null, null, null);

        if (c != null) {
            boolean firstRow = c.moveToFirst();

            if (firstRow) {
                for (int i = 0; i < c.getCount(); i++) {
                    long rowId = c.getLong(c.getColumnIndex("_id"));
                    String parentUuid = c.getString(c.getColumnIndex("ingestedparentuuid"));
                    String childUuid = c.getString(c.getColumnIndex("ingestedchilduuid"));
                    float quantity = c.getFloat(c.getColumnIndex("quantity"));
                    String servingSizeUuid = c.getString(c.getColumnIndex("servingsizeuuid"));
                    String user = c.getString(c.getColumnIndex("user"));

                    links.add(new IngredientLink(rowId, parentUuid, childUuid, quantity, servingSizeUuid, user));
                    c.moveToNext();
                }
            }

            c.close();
        }

        return links;
    }

    /**
     * The selection is used exactly as passed, so rows of any user can be returned unless the
     * caller filters on user.
     */
    public ArrayList queryLinks(String selection) {
        ArrayList<IngredientLink> links = new ArrayList<>();
        Cursor c = db.query(true, "ingestedtoingested",  new String[] {"_id", "ingestedparentuuid", "ingestedchilduuid", "quantity", "servingsizeuuid", "user"}, selection, null, null, null, null, null);

        if (c != null) {
            boolean firstRow = c.moveToFirst();

            if (firstRow) {
                for (int i = 0; i < c.getCount(); i++) {
                    long rowId = c.getLong(c.getColumnIndex("_id"));
                    String parentUuid = c.getString(c.getColumnIndex("ingestedparentuuid"));
                    String childUuid = c.getString(c.getColumnIndex("ingestedchilduuid"));
                    float quantity = c.getFloat(c.getColumnIndex("quantity"));
                    String servingSizeUuid = c.getString(c.getColumnIndex("servingsizeuuid"));
                    String user = c.getString(c.getColumnIndex("user"));

                    links.add(new IngredientLink(rowId, parentUuid, childUuid, quantity, servingSizeUuid, user));
                    c.moveToNext();
                }
            }

            c.close();
        }

        return links;
    }

    /**
     * deleteById catches its own exceptions, so a failed delete still commits and returns false.
     */
    public boolean deleteLinkInTransaction(long rowId) {
        DatabaseUpgrader.beginTransaction(this.db);
        boolean success = false;
        try {
            success = deleteById(rowId);
            this.db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * rowId is a long, so the where clause is always a plain number. The method returns true only
     * when at least one row was removed.
     */
    public boolean deleteById(long rowId) {
        boolean success = false;

        try {
            success = db.delete("ingestedtoingested", "_id=" + rowId, null) > 0;
        }

        catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }

    /**
     * setTransactionSuccessful marks the transaction that is open on db, so a caller must begin
     * and end one around this call.
     */
    public boolean deleteAllForUser() {
        boolean success = false;
        try {
            success = db.delete("ingestedtoingested", "user='" + this.session.uuid + "'", null) > 0;
            this.db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Builds a comma-separated list of child names for the matching rows, and returns an empty
     * string when nothing matches.
     */
    public String describeChildren(String selection) {
        Cursor c = this.db.query(true, "ingestedtoingested",  new String[] {"ingestedchilduuid"}, selection, null, null, null, null, null);

        String detail = "";
        if (c != null) {
            boolean firstRow = c.moveToFirst();

            if (firstRow) {
                for (int i = 0; i < c.getCount(); i++) {
                    String childUuid = c.getString(c.getColumnIndex("ingestedchilduuid"));
                    IngestedItem child = this.ingestedDao.findByUuid(childUuid);

                    // The separator is added before the null check, so a missing child leaves an
                    // empty slot. For example, Milk, an unknown uuid, then Egg gives "Milk, ,
                    // Egg".
                    if (i > 0) {
                        detail += ", ";
                    }

                    if (child != null) {
                        detail += child.name;
                    }

                    c.moveToNext();
                }
            }

            c.close();
        }

        return detail;
    }

    public boolean deleteLink(String parentUuid, String childUuid) {
        boolean success = false;

        // Each value is quoted by sqlEscapeString. findLinks appends the user clause again, and a
        // repeated condition does not change which rows match.
        ArrayList<IngredientLink> links = findLinks("ingestedparentuuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(parentUuid)) + " AND ingestedchilduuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(childUuid)) + " AND user=" + DatabaseUtils.sqlEscapeString(String.valueOf(this.session.uuid)));

        IngredientLink link = null;

        // Only the first matching link is removed. success becomes true once a match exists.
        if (links.size() > 0) {
            link = links.get(0);
        }

        if (link != null) {
            deleteById(link.recordId);
            success = true;
        }

        return success;
    }

    /**
     * deleteLink swallows delete errors through deleteById, so the transaction is committed unless
     * findLinks throws.
     */
    public boolean deleteLinkPairInTransaction(String parentUuid, String childUuid) {
        DatabaseUpgrader.beginTransaction(this.db);
        boolean success = false;

        try {
            success = deleteLink(parentUuid, childUuid);
            this.db.setTransactionSuccessful();
        }

        catch (Exception e){
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }
        return success;
    }
}
