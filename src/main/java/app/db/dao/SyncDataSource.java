/*
 * Contract a sync process uses for each table: parse server JSON lists into records, then insert,
 * merge, update or look them up by uuid locally.
 */
package app.db.dao;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.BaseRecord;

public interface SyncDataSource {

    ArrayList parseList(JSONObject response);

    long insertRecord(BaseRecord next) throws JSONException;

    boolean mergeRecord(BaseRecord toBeDeleted, BaseRecord toBeKept) throws JSONException;

    ArrayList parseSuccessList(JSONObject response);

    boolean updateRecord(BaseRecord next);

    BaseRecord findByUuid(String id);
}
