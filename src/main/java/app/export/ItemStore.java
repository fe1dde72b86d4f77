package app.export;

import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.BrandDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.diary.analysis.ParentChildSyncTask;
import app.model.FoodItem;
import app.model.IngredientLink;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.ItemLocale;
import app.model.SyncStatus;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.ui.dialogs.ItemChangeType;

import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes user food items and their ingredient links. Brand and locale handling is tied to the
 * current session's uuid.
 */
public class ItemStore {

    private SQLiteDatabase database;

    private IngestedRef ref;

    private IngestedStore ingestedRepo;
    private IngestedLinkDao ingestedToIngestedRepo;
    private BrandDao categoryRepo;

    public ItemStore(SQLiteDatabase database, IngestedRef session) {
        this.database = database;
        this.ref = session;
        ingestedRepo = new IngestedStore(database, session);
        ingestedToIngestedRepo = new IngestedLinkDao(database, session);
        categoryRepo = new BrandDao(database);
    }

    /**
     * Turns an existing item into a new user-owned copy. Clearing the uuid lets insertItem store
     * it as a new row, and the copy becomes editable.
     */
    private void resetAsNew(Fragment hostActivity, IngestedItem food, ArrayList ingredients) {
        String oldUuid = food.uuid;

        // clear the uuid so the item is stored as a new one
        food.uuid = null;
        food.notEditable = false;
        food.locale = ref.uuid;

        // save the new customized item
        update(hostActivity, food, ingredients);
    }


    private void insertItem(Fragment hostActivity, IngestedItem food, ArrayList ingredients) {
        food.lastModified = new Date(System.currentTimeMillis());

        // remove existing ingredient links, if any
        if (ingredients != null) {
            // Old links are only removed when a new ingredient list is given. With null, the
            // existing links stay.
            ingestedToIngestedRepo.deleteByParentUuid(food.uuid);
        }

        // create a sorted list of ingredient names
        food.ingredientNames = buildIngredientNames(food, ingredients);

        // update ingredient count (include subingredients)
        if (ingredients != null) {
            int n = ingredients.size();
            int n2 = 0;
            // Counts direct ingredients plus each child's stored ingredientCount. A child uuid
            // that is missing throws a NullPointerException here.
            for (IngredientLink link : (ArrayList<IngredientLink>) ingredients) {
                // add all of this ingredient's ingredients
                IngestedItem ingredient = ingestedRepo.findByUuid(link.childUuid);
                n2 += ingredient.ingredientCount;
            }
            food.ingredientCount = n + n2;
        }

        // update this in the database
        ingestedRepo.updateMarked(food);
        ParentChildSyncTask parentChildSync = new ParentChildSyncTask();
        // Pushes the change to parent/child items inside the caller's transaction.
        parentChildSync.propagateInTransaction(food, food.uuid, 0, 0, 0);

    }

    public void save(Fragment hostActivity, IngestedItem food, ArrayList ingredients, ItemChangeType changeType, boolean changedByUser) {
        // Everything below runs in one transaction. Any exception rolls the transaction back,
        // because setTransactionSuccessful is never reached, and is passed on to the caller.
        DatabaseUpgrader.beginTransaction(database);

        try {
            food.locale = ref.uuid;

            // update ingredient count (include subingredients)
            if (ingredients != null) {
                // Unlike insertItem, this counts only the direct links of each child, one level
                // deep. The stored count can therefore differ between the two paths.
                int n = ingredients.size();
                int n2 = 0;
                for (IngredientLink link : (ArrayList<IngredientLink>) ingredients) {
                    // add all of this ingredient's ingredients
                    IngestedItem ingredient = ingestedRepo.findByUuid(link.childUuid);
                    String parentUuid = "ingestedparentuuid ='" + link.childUuid + "'";
                    ArrayList childLinks = ingestedToIngestedRepo.findLinks(parentUuid);
                    n2 += childLinks.size();
                }
                food.ingredientCount = n + n2;
            }

            if (food.uuid == null) {

                // check if brand exists
                ItemLocale brand = categoryRepo.findBrandByName(food.brand);

                // An unknown brand is created with the device country code and the session user
                // token.
                if (brand == null) {
                    Locale currentLocale = MySymptomsApplication.getInstance().getResources().getConfiguration().locale;
                    String countryCode = currentLocale.getCountry();

                    brand = new ItemLocale(food.brand, countryCode, false, SessionManager.getInstance().getSession().uuid);
                    categoryRepo.insertBrand(brand);
                }

                if (changedByUser)
                    food.cloudStatus = SyncStatus.QUARANTINE.ordinal();

                // insert new food item (and its ingredients) into tables "ingested" and "ingestedtoingested"
                update(hostActivity, food, ingredients);

            } else {

                // user wants to update existing item
                if (changeType == ItemChangeType.ONLY_BARCODE_ADDED) {
                    // user has only added a barcode (not changed anything else)

                    saveItem(hostActivity, food);

                    // Only SENT or INCLOUD items are PUT to the cloud.
                    sendUpdate(hostActivity, food, changedByUser);

                } else if (changeType == ItemChangeType.OTHER_CHANGES) {

                    // An item that is synced or in the cloud is never edited in place; a local
                    // user copy is made instead.
                    if (food.cloudStatus != SyncStatus.LOCAL.ordinal() &&
                            food.cloudStatus != SyncStatus.QUARANTINE.ordinal()) {

                        if (changedByUser)
                            food.cloudStatus = SyncStatus.QUARANTINE.ordinal();

                        // store existing item / ingredients as a new user item and initialize for editing
                        resetAsNew(hostActivity, food, ingredients);

                    } else { //existing item is already marked LOCAL or QUARANTINE

                        insertItem(hostActivity, food, ingredients);

                    }
                }
            }

            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }


    public void update(Fragment hostActivity, IngestedItem food, ArrayList ingredients) {
        // store the food item in the ingested table
        ingestedRepo.insertItem(food);

        food.ingredientNames = buildIngredientNames(food, ingredients);

        ingestedRepo.updateMarked(food);

    }

    /**
     * Inserts a link row for each ingredient as a side effect, then returns the display names
     * sorted by plain name and joined with ", ". Returns "" for null.
     */
    public String buildIngredientNames(IngestedItem food, ArrayList ingredients) {
        ServingSizeDao servingDao = new ServingSizeDao(DatabaseUpgrader.database, ref);

        // now insert ingredients and deep ingredients to ingestedtoingested table
        HashMap ingredientList = new HashMap();

        String answer = "";

        if (ingredients != null) {
            for (IngredientLink link : (ArrayList<IngredientLink>) ingredients) {
                // Links are pointed at the item's current uuid. Callers must have assigned the
                // uuid first.
                link.parentUuid = food.uuid;

                link.recordId = ingestedToIngestedRepo.insertLink(link);

                IngestedItem ingredient = ingestedRepo.findByUuid(link.childUuid);

                // prefix the quantity and serving abbreviation, if a serving size is specified
                FoodItem scale = null;

                if (link.servingSizeId != null && link.servingSizeId.length() > 0)
                    scale = servingDao.findByUuid(link.servingSizeId);

                String name;

                if (scale != null) {
                    // The display name is quantity + abbreviation + name, for example "2.0g Salt".
                    // Two ingredients with the same display name collapse into one HashMap entry.
                    name = link.quantity + scale.abbreviation + " " + ingredient.name;
                } else {
                    name = ingredient.name;
                }

                // use display name as key in hashmap and plain name as value
                ingredientList.put(name, ingredient.name);
            }

            ingredientList = sortByValue(ingredientList);

            Boolean first = true;

            // create a commma-separated string of ingredients
            Set set = ingredientList.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();

                if (first)
                    first = false;
                else
                    answer += ", ";

                answer += (String) me.getKey();
            }
        }

        return answer;
    }


    /**
     * Rebuilds the map into a LinkedHashMap so that iteration follows the sorted value order.
     */
    private static HashMap sortByValue(HashMap map) {
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new EntryValueComparator());
        HashMap result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }


    private void saveItem(Fragment hostActivity, IngestedItem food) {
        ingestedRepo.updateMarked(food);
    }

    /**
     * if this item is already sent to or stored in the cloud, PUT its barcode data to the cloud
     *
     * @param hostActivity Activity hosting the dialog
     * @param food         the item to update
     * @param changedByUser whether the user made the change (not used here)
     */
    private void sendUpdate(Fragment hostActivity, IngestedItem food, boolean changedByUser) {
        if (food.cloudStatus == SyncStatus.SENT.ordinal() ||
                food.cloudStatus == SyncStatus.INCLOUD.ordinal()) {

            String uriPath = "/public/item/ss/" + food.uuid;

            // PUT updated item (includes UUID)
            ApiRequest req = new ApiRequest(RequestType.UPDATE_ITEM, MySymptomsApplication.cloudBaseUrl, uriPath,
                    HttpMethod.PUT, null, true);

            // create the json string for this item
            String json = null;

            json = food.barcodeJson().toString();

            // send data to cloud
            MySymptomsApplication.getInstance().syncManager.enqueueRequest(req, json, null);
        }

    }

    /**
     * Copies all factory items that have no user, along with their links, into rows owned by this
     * session's uuid. Running it twice inserts duplicates unless the table constraints reject
     * them.
     */
    public void copyFactoryItemsToUser() {
        String select = "INSERT INTO ingested (uuid, description, frequency, iscommonallergen, isfactory, isitem, name, numberofingestedevents, suspectcount, barcode, brand, ingredientcount, usage, baseitem, ingredientnames, creationdate, isincloud, accuracyscore, ingestedcategory_id, languages_id, lastmodified, syncstatus, deleted, user, clean) " +
                "SELECT uuid, description, frequency, iscommonallergen, isfactory, isitem, name, numberofingestedevents, suspectcount, barcode, brand, ingredientcount, usage, baseitem, ingredientnames, creationdate, isincloud, accuracyscore, ingestedcategory_id, languages_id, lastmodified, syncstatus, deleted, '" + ref.uuid +
                "', clean FROM ingested WHERE isfactory = 1 AND user IS NULL";

        DatabaseUpgrader.database.execSQL(select);

        String insert2I = "INSERT INTO ingestedtoingested (ingestedparentuuid, ingestedchilduuid, quantity, servingsizeuuid, user) " +
                "SELECT i2i.ingestedparentuuid, i2i.ingestedchilduuid, i2i.quantity, i2i.servingsizeuuid, '"
                + ref.uuid + "' FROM ingestedtoingested i2i, ingested i WHERE i.isfactory = 1 AND i.user IS NULL AND ingestedparentuuid = i.uuid AND i2i.user IS NULL";

        DatabaseUpgrader.database.execSQL(insert2I);
    }

}
