/*
 * Turns one JSON serving-size object into a FoodItem stored through ServingSizeDao. parseItem
 * returns the stored record when its id already exists. Otherwise it copies the fields, parses a
 * nested baseServingSize recursively to link it by uuid, stamps session and modification data, and
 * saves the item. Any exception yields null.
 */
package app.export;

import android.database.sqlite.SQLiteDatabase;

import app.db.dao.ServingSizeDao;
import app.model.BaseRecord;
import app.model.FoodItem;

import com.teldanex.mysymptoms.SessionManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonItemParser
{
    /**
     * Built in the constructor with a fresh session store; used both to look up existing records
     * by uuid and to save new ones.
     */
    private ServingSizeDao itemDao;

    public JsonItemParser(SQLiteDatabase database)
    {
        itemDao = new ServingSizeDao(database, SessionManager.createSessionStore());
    }

    /**
     * level counts baseServingSize nesting, and each nested call adds one; with a start of 0,
     * levels 0 to 5 are parsed and a seventh object (level 6) returns null, so its parent gets no
     * base link.
     */
    public FoodItem parseItem(JSONObject rootObject, int level)
    {
        if (level > 5) return null;

        FoodItem result = null;
        FoodItem resultSet = null;
        JSONObject baseServingSize = null;

        try {
            String uuid = rootObject.getString("id");

            if (uuid == null) {
                return null;
            }

            // A record already stored under this uuid is returned as is, so re-importing it
            // creates no duplicate and its JSON fields are ignored.
            resultSet = itemDao.findByUuid( uuid );

            if (resultSet != null) {
                return resultSet;
            }
            else {
                result = new FoodItem();
                result.uuid = uuid;
            }

            // Each getter throws JSONException on a missing or mistyped key, which makes the whole
            // item null.
            result.type = rootObject.getString("type");
            result.system = rootObject.getString("system");
            result.size = (float) rootObject.getDouble("size");
            result.name = rootObject.getString("name");
            result.abbreviation = rootObject.getString("abbreviation");
            result.isFactory = rootObject.getBoolean("isFactory");
            result.isBase = rootObject.getBoolean("isBase");
            result.baseMultiplier = (float) rootObject.getDouble("baseMultiplier");
            result.item = rootObject.getString("item");
            // countryCode is stored in brand and languageCode in category, as the mapping stands.
            result.brand = rootObject.getString("countryCode");
            result.category = rootObject.getString("languageCode");

            // isNull is true both for an absent key and for JSON null, so a base link is only
            // attempted when an actual object is present.
            if (rootObject.isNull("baseServingSize") == false) {
                baseServingSize = rootObject.getJSONObject("baseServingSize");
            }

            if (baseServingSize != null) {
                BaseRecord baseServing = parseItem(baseServingSize, level + 1);

                // A nested item that fails to parse leaves baseServingSizeId unset rather than
                // failing the parent.
                if (baseServing != null) {
                    result.baseServingSizeId = baseServing.uuid;
                }
            }

            // barcode takes the current session's uuid; a new record always starts at revision 0
            // and not deleted.
            result.barcode = SessionManager.getInstance().getSession().uuid;
            result.lastModified = new Date();
            result.deleted = false;
            result.revision = 0;

            // If parsing throws before this line, null is returned, so a parent links to no
            // unsaved serving size. An existing record is returned unchanged.
            result.id = itemDao.save(result);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        } catch( Exception _ex ) {
            _ex.printStackTrace();
            result = null;
        }

        return result;
    }
}
