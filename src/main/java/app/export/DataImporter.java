package app.export;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedStore;
import app.model.IngestedItem;
import app.model.OrderedItem;
import app.model.SyncStatus;

import com.teldanex.mysymptoms.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Imports factory data from CSV assets, one row a line: items as "name,category" and categories
 * as "name,position". A missing asset is only logged, as XmlDataImporter does.
 */
public class DataImporter {
    private Context context;
    private SQLiteDatabase database;

    public DataImporter(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    private ArrayList<String[]> readRows(String assetName) {
        ArrayList<String[]> rows = new ArrayList<>();
        // Read as UTF-8. The reader closes even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped.
                if (line.trim().length() > 0) {
                    // A limit of -1 keeps trailing empty cells, so "Milk," gives two cells. Commas
                    // are never quoted, so a comma in a name splits it.
                    rows.add(line.split(",", -1));
                }
            }
        } catch (IOException e) {
            // Rows read before the error are still returned and imported.
            Log.e("DataImporter", "cannot read " + assetName, e);
        }
        return rows;
    }

    private long categoryId(String name) {
        // -1 means no category has that name.
        long id = -1;
        Cursor cursor = database.query("ingestedcategory", new String[]{"_id"}, "name=?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Adds each row as a factory item in the named category (and with the uuid a third column
     * gives), already in the cloud at revision 1 like the items of the XML seed.
     */
    public void importSymptoms(String assetName) {
        IngestedStore store = new IngestedStore(database, SessionManager.createSessionStore());
        for (String[] row : readRows(assetName)) {
            IngestedItem item = new IngestedItem();
            item.cloudStatus = SyncStatus.INCLOUD.ordinal();
            item.lastModified = new Date();
            item.revision = 1;
            item.name = row[0].trim();
            item.notRecipe = true;
            item.notEditable = true;
            // An unknown or missing category leaves category2 unset.
            if (row.length > 1 && categoryId(row[1].trim()) != -1) {
                item.category2 = categoryId(row[1].trim());
            }
            if (row.length > 2) {
                item.uuid = row[2].trim();
            }
            // The uuid from the third column is passed in, but the uuid kept is the one
            // insertReturnId returns.
            item.uuid = store.insertReturnId(item);
        }
    }

    /**
     * Adds each category that is not there yet.
     */
    public void importCategories(String assetName) {
        IngestedCategoryDao categoryDao = new IngestedCategoryDao(database);
        for (String[] row : readRows(assetName)) {
            String name = row[0].trim();
            // Names already present are skipped, both on a re-run and for repeats within the file.
            if (categoryId(name) == -1) {
                OrderedItem category = new OrderedItem();
                category.label = name;
                // A missing position gives 0. A non-numeric one throws NumberFormatException and
                // stops the remaining rows.
                category.order = row.length > 1 ? Integer.parseInt(row[1].trim()) : 0;
                categoryDao.insertCategory(category);
            }
        }
    }
}
