/*
 * Searches ingested items and lets the user pick one, stacking several result sources into a
 * single list: favourites, the user's own items (for meal categories), local matches in the
 * category, and rows added from online search pages. A text change runs onSearchTextChanged and
 * then runSearch, which rebuilds the SQLite cursors. buildMergedCursor then interleaves them with
 * synthetic header rows into one MergeCursor for the adapter. Synthetic rows carry negative ids
 * (-8, -9, -10, -11, -99), and onResultClicked dispatches on those ids. Server replies come back
 * through onResponse: search pages add rows to onlineResults, and item fetches end in a callback,
 * a selection toggle or a detail screen. The factory methods set the fields that onCreate depends
 * on, such as database and mealCategory.
 */
package app.ui.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.barcode.BarcodeResultHandler;
import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.FavouriteDao;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemCallback;
import app.diary.ui.ItemCursorAdapter;
import app.diary.ui.ItemDetailListener;
import app.model.BaseRecord;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.OrderedItem;
import app.model.TrackedEvent;
import app.model.UserSettings;

import app.net.RequestType;
import app.net.ServerClient;
import app.net.ServerResponseListener;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.uihelper.FixedListView;
import com.teldanex.mysymptomsbase.uihelper.SelectionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends ScreenFragment implements ServerResponseListener, BarcodeResultHandler, EventCallbacks, ItemCallback, ItemDetailListener
{
    /**
     * Local rows for the current term in the current category; replaced through runQueryReplacing,
     * which closes the previous cursor first.
     */
    private Cursor databaseCursor;
    /**
     * Rows collected from online search responses; rebuilt empty by every runSearch, so pages
     * build up only until the text changes.
     */
    private MatrixCursor onlineResults;
    private Cursor favouritesCursor;
    private Cursor myItemsCursor;
    private Cursor onlineCursor;
    /**
     * The MergeCursor last handed to the adapter; built only by buildMergedCursor.
     */
    private Cursor mergedCursor;
    private ItemCursorAdapter adapter;

    /**
     * Inflated once and reused across onCreateView calls; response handlers check it for null
     * before posting toasts or dialogs.
     */
    private View rootView = null;
    private SQLiteDatabase database;
    private ServerClient onlineSearcher;
    private IngestedStore itemRepository;
    private IngestedItem parentItem;
    private IngestedCategoryDao categoryRepository;
    /**
     * May be null when newInstance gets none; openItemScreen then passes null as the screen
     * argument.
     */
    private ItemSelectionListener callback;
    /**
     * Raw list of IngestedDetail entries, set only by newMealInstance; setupAdapter reads it only
     * when isSingleCategory is false.
     */
    private ArrayList selectedItems;
    /**
     * Null for newInstance and the fragment itself for newMealInstance; passed on to
     * ItemDetailFragment.
     */
    private EventCallbacks listener;

    /// The main UI element
    FixedListView listView;

    /// Category to be filtered on this fragment
    private OrderedItem selectedCategory;

    EditText searchText;
    /**
     * Barcode from onBarcodeDetected. While it is non-null, runSearch runs the barcode query, the
     * name filter is suppressed, and createNewItem stores it as the new item's barcode instead of
     * a name.
     */
    private String initialQuery;
    /**
     * Stays false until onResume finishes. Until then onSearchTextChanged does not clear
     * initialQuery, so the barcode survives the text set during the first resume.
     */
    private boolean isResumed = false;
    private boolean hasInitialQuery;
    private boolean hasPresetText;
    private String presetText;
    /**
     * True for newInstance and newKindInstance, false for newMealInstance. It picks the query
     * shapes, whether the adapter rows are clickable, and whether the multi-select button is
     * shown.
     */
    private boolean isSingleCategory;
    MySymptomsActivity activity;
    /**
     * Compared case-insensitively with the field text; setting the sentinel "X!X" forces the next
     * onSearchTextChanged to search again.
     */
    String lastQuery;
    boolean onlineSearchDone;

    /**
     * When true, the next searchOnline restarts paging at offset 0.
     */
    private boolean firstOnlinePage = true;
    private boolean firstLoad = true;
    /**
     * Set through onToggle; makes the next onCreateView rerun the search.
     */
    private boolean needsRefresh = false;
    ImageView helpView;

    /**
     * Null in single-category mode; every read of mealCategory.name is guarded by
     * !isSingleCategory or by a null check.
     */
    private EventType mealCategory;
    private SelectionHelper selectionHelper;
    private TrackedEvent filterConfig;
    boolean multiSelectEnabled = false;

    /**
     * Starts true and is overwritten from the user's first-time flags in onCreateView; while true,
     * onStart hides the keyboard instead of focusing the field.
     */
    private boolean showFirstTimeHelp = true;

    /**
     * Hides the soft keyboard for the search field, then asks the hosting activity to hide the
     * keyboard and pop this screen.
     */
    private void hideKeyboardAndClose() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        MySymptomsActivity a = (MySymptomsActivity)getActivity();
        a.hideKeyboardAndPop();
    }

    /**
     * The column names map by position onto the row view ids, so "usage" fills R.id.votes. The
     * adapter is built only once and later calls reattach the same one. On the first call
     * mergedCursor is still null; the search that follows in onCreateView swaps in a real cursor.
     */
    private void setupAdapter() {
        String[] summaryFields = new String[] {"_id", "uuid", "name", "brand", "baseitem", "ingredientnames", "ingredientcount", "usage", "isitem"};

        int[] summaryViews = {
                R.id.id,
                R.id.uuid,
                R.id.name,
                R.id.brand,
                R.id.baseitem,
                R.id.ingredientnames,
                R.id.ingredientcount,
                R.id.votes,
                R.id.isitem
        };

        if (adapter == null) {
            // Rows are non-clickable only when a single category is browsed without a parent item.
            boolean disableClickable = (isSingleCategory && parentItem == null);
            adapter = new ItemCursorAdapter(database, getActivity(), itemClickListener, R.layout.row_item, mergedCursor, summaryFields,
                    summaryViews, disableClickable);
            if(!isSingleCategory) {
                // Marks the items already chosen for the meal as selected, keyed by each
                // IngestedDetail's ingestedUuid.
                HashSet ids = new HashSet();
                for (Iterator iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                    IngestedDetail d = (IngestedDetail) iterator.next();
                    ids.add(d.ingestedUuid);
                }
                adapter.setSelectedIds(ids);
            }
        }

        listView.setAdapter(adapter);
    }

    private View.OnClickListener itemClickListener = new ItemClickHandler(this);

    void createNewItem(boolean isRecipe) {
        // Trims the term, turns double quotes into single ones and lowercases it. For example,
        // input ` Apple "Pie" ` becomes `apple 'pie'`, and the lines below make it `Apple 'pie'`.
        String term = searchText.getText().toString().trim().replaceAll("\"", "'").toLowerCase();

        // Capitalise the first letter of the new item's name
        String name;
        if(term.length() > 0) {
            name = Character.toString(term.charAt(0)).toUpperCase();
        } else {
            name = "";
        }
        if(term.length() > 1) {
            name = name + term.substring(1);
        }

        // Blocks creating an ingredient whose name matches the parent item, ignoring case.
        if(parentItem != null && name.equalsIgnoreCase(parentItem.name)) {
            if(getActivity() != null)
                Toast.makeText(getActivity(),"You can't add an item to itself!",Toast.LENGTH_SHORT).show();
            return;
        }

        IngestedItem item = new IngestedItem();
        if(initialQuery != null) {
            // The item is created for a scanned barcode
            item.name = null;
            item.barcode = initialQuery;
        } else {
            item.name = name;
            item.barcode = null;
        }
        item.notRecipe = !isRecipe;

        // In meal mode the category is looked up again by its label; get(0) requires at least one
        // matching category.
        if(isSingleCategory) {
            item.category2 = selectedCategory.recordId;
            openItemScreen(item, EditMode.CREATE);
        } else {
            String query = "name=\"" + selectedCategory.label + "\"";
            item.category2 = ((OrderedItem) categoryRepository.queryCategories(query).get(0)).recordId;
            openItemScreen(item, EditMode.CREATE);
        }
    }

    /**
     * Runs only when searchPending is set, and clears it, so each text change triggers at most one
     * local search.
     */
    private void runSearch(String query)
    {
        if(getActivity() == null)
            return;

        if(!searchPending)
            return;
        searchPending = false;

        if(!onlineSearchDone) {
            onlineResults = createSearchCursor();
        }

        lastQuery = query;
        // Double quotes become single quotes because buildNameFilter embeds the term inside
        // double-quoted LIKE patterns.
        searchTerm = query.replaceAll("\"", "'");

        String dbQuery = "";

        // This is a special case where we look for a matching barcode
        if(initialQuery != null) {
            // For a barcode, the favourites and my-items sections are emptied and only exact
            // barcode matches are listed.
            dbQuery = buildBarcodeQuery(initialQuery);
            favouritesCursor = createHeaderCursor();
            myItemsCursor = createHeaderCursor();
            databaseCursor = runQueryReplacing(databaseCursor, dbQuery);
            onlineResults = createSearchCursor();
            onlineCursor = createSearchCursor();
        } else {
            // Favorites matching the search term
            dbQuery = buildCategoryQuery(searchTerm, mealCategory);
            favouritesCursor = runQueryReplacing(favouritesCursor, dbQuery);

            // The check on isSingleCategory comes first, so mealCategory, which is null in
            // single-category mode, is not read. Outside meal categories myItemsCursor keeps its
            // old value, which buildMergedCursor ignores in that case.
            if(!isSingleCategory && (mealCategory.name.equalsIgnoreCase("Breakfast") || mealCategory.name.equalsIgnoreCase("Lunch") ||
                    mealCategory.name.equalsIgnoreCase("Dinner") || mealCategory.name.equalsIgnoreCase("Snack"))) {
                // For meal categories we show the user's own items on a separate section
                dbQuery = buildFavouritesQuery(searchTerm);
                myItemsCursor = runQueryReplacing(myItemsCursor, dbQuery);
            }
            // Obtain the subset of items matching the search term from the database
            if(searchTerm.length() > 0) {
                dbQuery = buildDatabaseQuery(searchTerm);
                databaseCursor = runQueryReplacing(databaseCursor, dbQuery);

                onlineResults = createSearchCursor();
                onlineCursor = createSearchCursor();
            } else {
                databaseCursor = createHeaderCursor();
                onlineResults = createSearchCursor();
                onlineCursor = createSearchCursor();
            }
        }

        buildMergedCursor();
        // Scrolls back to the first row so the new results start at the top.
        listView.setSelection(0);
    }

    protected void onSearchTextChanged() {
        // Text that differs from lastQuery only in case does not search again. The online state is
        // reset so the next online search starts over at the first page.
        if(!searchText.getText().toString().equalsIgnoreCase(lastQuery)) {
            searchPending = true;
            if(!hasInitialQuery && isResumed)
                initialQuery = null;
            firstOnlinePage = true;
            onlineSearchDone = false;
            runSearch(searchText.getText().toString());
        }
    }

    @Override
    public void selectValue(String v) {

    }


    @Override
    public void selectBrand(String brand) {

    }


    @Override
    public void selectIndex(int value) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Only records the barcode; it is applied on the next onResume.
     */
    @Override
    public void onBarcodeDetected(String initialQuery) {
        this.initialQuery = initialQuery;
        hasInitialQuery = true;
    }

    /**
     * Passes the stored item to the callback as added and returns true whatever the lookup finds.
     */
    @Override
    public boolean hasKey(String uuid) {
        IngestedItem item = itemRepository.findByUuid(uuid);
        if(callback != null)
            callback.onItemAdded(item);
        return true;
    }

    @Override
    public boolean isDuplicate(String uuid) {
        // Uses type "0", so only the -8 online-search path or the selection check in handleItemTap
        // can apply.
        return handleItemTap("0", uuid);
    }


    @Override
    public void triggerAction(DialogAction action) {

    }

    @Override
    public void updateField(String key, String value) {

    }

    @Override
    public void save(String key, String value) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // The keyboard stays hidden while help is shown, a barcode is pending or text is already
        // present. Otherwise the field takes focus and ShowKeyboardRunnable2 is posted after a 200
        // ms delay.
        if(showFirstTimeHelp || hasInitialQuery || searchText.length() > 0) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            searchText.requestFocus();
            searchText.postDelayed(new ShowKeyboardRunnable2(this), 200);
        }
    }

    @Override
    public void onError(String presetText) {
        // Stores the text and applies it once on the next onResume.
        this.presetText = presetText;
        this.hasPresetText = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title follows the mode in order: kind selection (isKindMode false) shows "Kind of",
        // then ingredients of a parent, then the category label, and "Search" last.
        if(!isKindMode) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Kind of");
        } else if(parentItem != null){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Ingredients");
        } else if(selectedCategory != null && selectedCategory.label != null){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(selectedCategory.label);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Search");
        }

        // The barcode query is applied before the preset text, and isResumed is set only at the
        // end. Text changes made here therefore keep initialQuery.
        if(hasInitialQuery) {
            applyPresetQuery();
            hasInitialQuery = false;
        }

        if(hasPresetText) {
            searchText.setText(presetText);
            runSearch(presetText);
            hasPresetText = false;
        }

        isResumed = true;
    }

    /**
     * runSearch proceeds only if searchPending is already true, as onSearchTextChanged sets it.
     * The query is also handed to onlineSearcher.
     */
    private void applyPresetQuery() {
        searchText.setText(initialQuery);
        runSearch(initialQuery);
        onlineSearcher.setQuery(initialQuery);
    }

    private void handleItemResponse(Object response) {
        JSONObject body = (JSONObject)response;
        try {
            // If "server_response" is missing, the exception is printed and the outer object is
            // parsed instead.
            body = body.getJSONObject("server_response");
        } catch(Exception e) {
            e.printStackTrace();
        }
        IngestedItem obj = parseItem(body);
        // A reply that does not parse shows an error toast on the UI thread, but only while the
        // view exists.
        if(obj == null) {
            if(rootView != null) {
                FragmentActivity activity = getActivity();
                getActivity().runOnUiThread(new SomethingWrongToastB(this, activity));
            }
            return;
        }

        // Same dispatch as selectItem: in single-category mode the callback gets the item, or a
        // view screen opens when there is no callback. In diary multi-select the adapter toggle
        // decides whether the item is added or removed; otherwise the item opens in preview.
        if(isSingleCategory) {
            if (callback != null) {
                callback.onItemAdded(obj);
                activity.hideKeyboardAndPop();
            } else {
                openItemScreen(obj, EditMode.VIEW);
            }
        } else {
            if(isDiaryMode) {
                if (multiSelectEnabled) {
                    boolean selected = adapter.toggleSelection(obj.uuid);
                    adapter.notifyDataSetChanged();

                    if (selected) {
                        callback.onItemAdded(obj);
                    } else {
                        callback.onItemRemoved(obj);
                    }
                } else {
                    callback.onItemAdded(obj);
                    activity.hideKeyboardAndPop();
                }
            } else {
                openItemScreen(obj, EditMode.PREVIEW);
            }
        }
    }

    private IngestedItem parseItem(JSONObject body) {
        return IngestedItem.fromJson(body);
    }

    private void updateAdapterCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    /**
     * An item missing locally or marked deleted is fetched from the server, and the reply arrives
     * in onResponse as GET_ITEM. Otherwise it is selected straight from the local store.
     */
    private void requestItem(String uuid) {
        BaseRecord existingRecord = itemRepository.findByUuid(uuid);
        if(existingRecord == null || existingRecord.deleted)
        {
            ((TextView) rootView.findViewById(R.id.status_message)).setText("Requesting...");

            View spinner = rootView.findViewById(R.id.spinner);
            spinner.setVisibility(View.VISIBLE);
            onlineSearcher.requestItem(uuid);
        } else {
            selectItem(uuid);
        }
    }

    private void handleSearchResponse(Object response) {
        this.onlineSearchDone = true;
        // The offset moves by pageSize before parsing, even when parsing fails. Example: the first
        // page goes out at offset 0, and after its reply "Search more..." asks from offset 20.
        onlineOffset += pageSize;

        boolean results = true;

        JSONObject body = (JSONObject)response;
        try {
            JSONObject jsonObject = body.getJSONObject("server_response");
            JSONArray arrayOfItems = jsonObject.getJSONArray("results");

            if(arrayOfItems.length() == 0) {
                results = false;
                FragmentActivity activity = getActivity();
                if(rootView != null && activity != null) {
                    activity.runOnUiThread(new NoResultsToast(this, activity));
                }
            }

            for(int i = 0; i < arrayOfItems.length(); i++) {
                JSONObject obj = arrayOfItems.getJSONObject(i);

                String uuid = obj.getString("id");

                IngestedItem existingRecord = itemRepository.findByUuid(uuid);
                // Only items not already stored locally are listed; _id -99 makes a click on the
                // row fetch the item from the server.
                if(existingRecord == null)
                {
                    String name = obj.getString("name");
                    String brand = obj.getString("brand");
                    String baseItemName = obj.getString("baseItemName");
                    String ingredientNames = obj.getString("ingredientNames");
                    int ingredientCount = obj.getInt("ingredientCount");
                    int votes = obj.getInt("usage");

                    onlineResults.addRow(new Object[]{-99, uuid, name, brand, baseItemName, ingredientNames, ingredientCount, votes, 1});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body carries a server message it is shown, and results stays true, so "Search
            // more..." is still offered.
            try {
                String message = body.getJSONObject("server_response").getString("message");
                showMessage(message);
            } catch (JSONException e1) {
                FragmentActivity activity = getActivity();
                if(rootView != null && activity != null) {
                    activity.runOnUiThread(new SomethingWrongToast(this, activity));
                }
                e1.printStackTrace();
                results = false;
            }
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if(rootView != null && activity != null) {
                activity.runOnUiThread(new SomethingWrongToastAlt(this, activity));
            }
            e.printStackTrace();
            results = false;
        }

        // "Search more..." (-8) appears after any non-empty page unless a barcode is searched. "No
        // matching results" (-9) appears only when both local and online rows are empty. Otherwise
        // no status row is added.
        MatrixCursor statusRows = createHeaderCursor();
        if(results && initialQuery == null) {
            statusRows.addRow(new Object[]{-8, -8, "Search more...", "", "", "", 0, 0, 0});
        } else if(databaseCursor.getCount() == 0 && onlineResults.getCount() == 0) {
            statusRows.addRow(new Object[]{-9, -9, "No matching results", "", "", "", 0, 0, 0});
        }

        // onlineResults keeps the rows of every page fetched since the last text change, so each
        // reply re-merges all of them with the new status row.
        onlineCursor = new MergeCursor(new Cursor[]{onlineResults, statusRows});
        buildMergedCursor();
    }

    /**
     * Builds the favourites query. In single-category mode it filters by the category id, removes
     * duplicates with DISTINCT and sorts by name. In meal mode it filters by event type and sorts
     * by total count, most used first. The WHERE conditions on favourites columns drop items with
     * no favourite row, so the LEFT JOIN acts as an inner join.
     */
    private String buildCategoryQuery(String searchText, EventType eventType) {
        StringBuilder sb = new StringBuilder();
        if(isSingleCategory) {
            sb.append("SELECT DISTINCT ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem FROM ingested ");
            sb.append("LEFT JOIN favourites on ingested.uuid = favourites.ingesteduuid ");
            sb.append("WHERE favourites.user_id = ");
            sb.append(SessionManager.getInstance().getSession().id);
            sb.append(" AND favourites.totalcount > 0");
            sb.append(" AND ");
            sb.append("ingested.ingestedcategory_id");
            sb.append("=");
            sb.append(selectedCategory.recordId);
            sb.append(" AND ingested.deleted=0");
            sb.append(" AND ingested.user='" + SessionManager.createSessionStore().uuid + "'");

            sb.append(buildNameFilter(searchText));

            sb.append(buildNameOrderClause());

        } else {
            // Favorites of the given event type
            sb.append("SELECT ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem FROM ingested ");

            sb.append("LEFT JOIN favourites on ingested.uuid = favourites.ingesteduuid ");
            sb.append("WHERE favourites.ingestedeventtype_id = ");
            sb.append(eventType.recordId);

            sb.append(" AND");
            sb.append(" favourites.user_id = " + SessionManager.getInstance().getSession().id);
            sb.append(" AND favourites.totalcount > 0");
            sb.append(" AND ingested.deleted=0 AND ingested.user='" + SessionManager.createSessionStore().uuid + "'");
            sb.append(buildNameFilter(searchText));

            sb.append(buildUsageOrderClause());
        }
        return sb.toString();
    }

    /**
     * Lists every non-deleted item of the current user in the chosen categories, filtered by name
     * and sorted by name.
     */
    private String buildDatabaseQuery(String searchText) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem FROM ingested WHERE ");
        sb.append(buildCategoryClause());
        sb.append(" AND deleted=0");
        sb.append(" AND ingested.user='" + SessionManager.createSessionStore().uuid + "'");
        sb.append(buildNameFilter(searchText));
        sb.append(buildNameOrderClause());
        return sb.toString();
    }

    /**
     * Unions the user's favourites in the category with every item the user created (isfactory =
     * 0). The second SELECT has no category clause, so the user's own items from any category
     * appear. UNION removes rows found in both parts.
     */
    private String buildFavouritesQuery(String searchText) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT _id, uuid, name, brand, baseitem, ingredientnames, ingredientcount, usage, accuracyscore, isitem FROM (");
        sb.append("SELECT ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem FROM ingested ");
        sb.append("LEFT JOIN favourites on ingested.uuid = favourites.ingesteduuid ");
        sb.append("WHERE favourites.user_id = ");
        sb.append(SessionManager.getInstance().getSession().id);
        sb.append(" AND favourites.totalcount > 0 AND ");
        sb.append(buildCategoryClause());
        sb.append(" AND ingested.deleted=0 AND ingested.user='" + SessionManager.createSessionStore().uuid + "' ");
        sb.append(buildNameFilter(searchText));
        // Items created by the user
        sb.append(" UNION SELECT ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem FROM ingested WHERE isfactory = 0 AND ingested.deleted=0 AND user = '");
        sb.append(SessionManager.createSessionStore().uuid + "' ");
        sb.append(buildNameFilter(searchText));
        sb.append(buildNameOrderClause());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Matches names that start with the term or contain a word starting with it. For example,
     * "app" matches "Apple juice" and "Green apple". It returns nothing for a barcode search or an
     * empty term.
     */
    private String buildNameFilter(String searchText) {
        String nameLike = "";

        if(initialQuery == null && searchText.length() > 0) {
            nameLike =  " AND (ingested.name LIKE \"" + searchText + "%\" OR ingested.name LIKE \"% " + searchText + "%\")";
        }
        return nameLike;
    }

    private String buildNameOrderClause() {
        return " ORDER BY ingested.name, ingested.accuracyscore, ingested.usage";
    }

    private String buildUsageOrderClause() {
        return " ORDER BY favourites.totalcount DESC";
    }

    /**
     * The category comes from the parent item's category2 when browsing ingredients in
     * single-category mode, and from selectedCategory otherwise. For Foods or Drinks the clause
     * spans Foods, Drinks and Supplements. With ids 1, 2 and 4 it reads "(ingestedcategory_id=1 OR
     * ingestedcategory_id=2 OR ingestedcategory_id=4)".
     */
    private String buildCategoryClause() {
        int index = 0;
        OrderedItem category = isSingleCategory ? (parentItem != null ? categoryRepository.getCategoryById(parentItem.category2) : selectedCategory) : selectedCategory;

        String categoryClause;

        if (parentItem != null) {
            if (category.label.equalsIgnoreCase("Foods") || category.label.equalsIgnoreCase("Drinks")) {

                String nameWhere = "name=\"Foods\" OR name=\"Drinks\" OR name=\"Supplements\"";
                ArrayList<OrderedItem> ingestesCategories = categoryRepository.queryCategories(nameWhere);

                categoryClause = "(";
                for (index = 0; index < ingestesCategories.size(); index++) {
                    OrderedItem cat = ingestesCategories.get(index);
                    if (index > 0) {
                        categoryClause += " OR ";
                    }
                    categoryClause += "ingestedcategory_id" + "=" + cat.recordId;
                }
                categoryClause += ")";
            } else {
                categoryClause = "ingestedcategory_id" + "=" + category.recordId;
            }
        } else if(!isSingleCategory && parentItem == null && (category.label.equalsIgnoreCase("Foods") || category.label.equalsIgnoreCase("Drinks"))) {     // TOP LEVEL SEARCH
            String nameWhere = "name=\"Foods\" OR name=\"Drinks\" OR name=\"Supplements\"";

            ArrayList<OrderedItem> ingestesCategories = categoryRepository.queryCategories(nameWhere);

            categoryClause = "(";
            for (index = 0; index < ingestesCategories.size(); index++) {
                OrderedItem cat = ingestesCategories.get(index);
                if (index > 0) {
                    categoryClause += " OR ";
                }
                categoryClause += "ingestedcategory_id" + "=" + cat.recordId;
            }
            categoryClause += ")";
        } else {
            categoryClause = "ingestedcategory_id" + "=" + category.recordId;
        }
        return categoryClause;
    }

    /**
     * The dialog is posted to the UI thread only while both the view and the activity exist.
     */
    private void showMessage(final String message) {
        if(rootView != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                getActivity().runOnUiThread(new ServiceUnavailableDialog(this, message));
            }
        }
    }

    /**
     * Single-category mode; the database is taken from DatabaseUpgrader.database and must be open
     * before onCreate builds its stores.
     */
    public static final SearchFragment newInstance(ItemSelectionListener callback, OrderedItem categoryIn, IngestedItem parentItem, TrackedEvent filterConfig) {
        SearchFragment fragment = new SearchFragment();
        fragment.parentItem = parentItem;
        fragment.selectedCategory = categoryIn;
        fragment.callback = callback;
        fragment.filterConfig = filterConfig;
        fragment.listener = null;

        fragment.initialQuery = null;
        fragment.hasInitialQuery = false;

        fragment.hasPresetText = false;

        fragment.isSingleCategory = true;

        fragment.database = DatabaseUpgrader.database;
        new FavouriteDao(fragment.database, SessionManager.createSessionStore());
        fragment.categoryRepository = new IngestedCategoryDao(fragment.database);

        return fragment;
    }


    /**
     * Meal mode. selectedCategory stays null here; onCreate resolves it from mealCategory through
     * mapCategoryName.
     */
    public static final SearchFragment newMealInstance(ItemSelectionListener callback, ArrayList selectedItems, EventType mealCategory, TrackedEvent filterConfig) {
        SearchFragment fragment = new SearchFragment();

        fragment.selectedItems = selectedItems;
        fragment.mealCategory = mealCategory;
        fragment.callback = callback;
        fragment.filterConfig = filterConfig;
        fragment.listener = fragment;

        fragment.initialQuery = null;
        fragment.hasInitialQuery = false;

        fragment.hasPresetText = false;

        fragment.isSingleCategory = false;

        fragment.database = DatabaseUpgrader.database;
        IngestedRef session = SessionManager.createSessionStore();
        new IngestedDetailDao(fragment.database, session);
        new FavouriteDao(fragment.database, session);
        new EventTypeStore(fragment.database);
        fragment.categoryRepository = new IngestedCategoryDao(fragment.database);

        return fragment;
    }

    /**
     * Saves the scroll position so that returning to this screen restores it, and hides the
     * keyboard before pushing the detail screen.
     */
    private void openItemScreen(IngestedItem item, EditMode displayMode) {
        saveScrollPosition();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        SearchFragment screen = this;
        if(callback == null)
            screen = null;

        activity.pushFragmentAnimated(ItemDetailFragment.newInstanceWithListeners(screen, this.listener, this, item, filterConfig, displayMode), true);
    }

    /**
     * Empty cursor with the nine columns used by the local queries and the synthetic rows.
     */
    private MatrixCursor createHeaderCursor() {
        String[] columns = new String[] {"_id", "uuid", "name", "brand", "baseitem", "ingredientnames", "ingredientcount", "usage", "isitem"};
        MatrixCursor cursor = new MatrixCursor(columns);
        return cursor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        trackScreen("NewSearchFragment");

        // Inflated only once. A reused rootView is detached from its old parent, because Android
        // allows a view only one parent when it is added again.
        if(rootView == null) {

            rootView = inflater.inflate(R.layout.screen_newsearch, group, false);
            listView = (FixedListView) rootView.findViewById(R.id.searchable_list);

            listView.setOnItemClickListener(new ItemSelectListener(this));
            listView.setFooterDividersEnabled(false);
            listView.setHeaderDividersEnabled(false);

            LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View buttonFooterView = inflater2.inflate(R.layout.button_footer_view, null, false);

            listView.addFooterView(buttonFooterView);

            addItemButton = (Button) buttonFooterView.findViewById(R.id.addItemButton);
            addItemButton.setOnClickListener(new ShowListClickListener(this));

            addRecipeButton = (Button) buttonFooterView.findViewById(R.id.addRecipeButton);
            // The recipe button is offered only in the Foods category.
            if(selectedCategory != null && selectedCategory.label.equalsIgnoreCase("Foods")) {
                addRecipeButton.setOnClickListener(new EditFragmentClickListener(this));
            } else {
                addRecipeButton.setVisibility(View.GONE);
            }

            ImageButton mBtn2 = (ImageButton) rootView.findViewById(R.id.multiSelectButton);
            if(isSingleCategory) {
                mBtn2.setVisibility(View.INVISIBLE);
            } else {
                mBtn2.setOnClickListener(new ToggleSelectedClickListener(this));
                mBtn2.setSelected(multiSelectEnabled);
            }

            listView.setOnScrollListener(new HideKeyboardOnScrollListener(this));

            searchText = (EditText) rootView.findViewById(R.id.search_text);

            searchText.addTextChangedListener(searchTextWatcher);
            searchText.setOnEditorActionListener(new SearchEditorActionListener(this));

            ImageButton mBtn = (ImageButton) rootView.findViewById(R.id.button_scan);
            mBtn.setOnClickListener(new SaveItemClickListener(this));

            ImageButton mBtn3 = (ImageButton) rootView.findViewById(R.id.button_cancel);
            mBtn3.setOnClickListener(new ClearSearchClickListener(this));
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
        }


        // The "X!X" sentinel can never equal the field text, so a search runs. The first load
        // searches, while a return from a pushed screen restores the scroll position instead.
        if(firstLoad) {
            firstLoad = false;
            setupAdapter();
            lastQuery = "X!X";
            onSearchTextChanged();
        } else {
            restoreScrollPosition();
        }

        if(needsRefresh) {
            needsRefresh = false;
            lastQuery = "X!X";
            onSearchTextChanged();
        }

        helpView = (ImageView) rootView.findViewById(R.id.help_view);
        helpView.setVisibility(View.INVISIBLE);
        helpView.setOnClickListener(new ShowKeyboardClickListener(this));

        try {
            // Reads the nested "firstTime" flags from the user attributes. When the help is due,
            // the flag is stored as false, the session is saved with revision 0 and a sync is
            // requested. Missing keys throw JSONException and leave showFirstTimeHelp unchanged.
            JSONObject userAttribsM = new JSONObject(SessionManager.getInstance().getSession().userAttribs);
            JSONObject userAttribs = userAttribsM.getJSONObject("firstTime");
            showFirstTimeHelp = userAttribs.getBoolean("firstTime_OrganizerSearch");
            if(showFirstTimeHelp) {
                helpView.setVisibility(View.VISIBLE);

                userAttribs.put("firstTime_OrganizerSearch", false);
                userAttribsM.put("firstTime", userAttribs);

                UserSettings sess = SessionManager.getInstance().getSession();
                sess.userAttribs = userAttribsM.toString();
                sess.lastModified = new Date();
                sess.revision = 0;
                SessionManager.getInstance().saveSession(sess);

                MySymptomsApplication.getInstance().requestSync();
            }
        } catch (JSONException e) {
            // Missing first-time flags are ignored
        }

        return rootView;
    }

    /**
     * The saved position is restored only on Lollipop and later.
     */
    private void restoreScrollPosition()  {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(savedScrollPosition, savedScrollOffset);
        }
    }

    int savedScrollPosition = 0;
    int savedScrollOffset = 0;
    private Button addItemButton;
    private Button addRecipeButton;

    /**
     * Records the first visible row and its top offset, using 0 when the list has no children.
     */
    private void saveScrollPosition() {
        savedScrollPosition =  listView.getFirstVisiblePosition();

        View view = listView.getChildAt(0);
        savedScrollOffset = (view == null) ? 0 : view.getTop();
    }

    /**
     * isKind false puts the screen in kind-selection mode, which onResume titles "Kind of" and
     * buildFavouritesCursor may give a "Clear current selection" row.
     */
    public static final SearchFragment newKindInstance(ItemSelectionListener callback, OrderedItem categoryIn, IngestedItem parentItem, TrackedEvent filterConfig, boolean isKind) {
        SearchFragment fragment = newInstance(callback, categoryIn, parentItem, filterConfig);
        fragment.isKindMode = isKind;
        fragment.lastQuery = "";
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is cleared first so this screen's inflated items replace any added before.
        menu.clear();
        menuInflater.inflate(R.menu.menu_o_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_o_search_done) {
            activity.hideKeyboardAndPop();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private boolean searchPending = false;

    @Override
    public void onToggle(boolean value) {
        this.needsRefresh = value;
    }


    /**
     * The stores are built from the database set by the factory method. onlineSearcher reports
     * back to this fragment through onResponse.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isResumed = false;

        IngestedRef session = SessionManager.createSessionStore();

        itemRepository = new IngestedStore(database, session);
        new IngestedLinkDao(database, session);
        new ServingSizeDao(database, session);

        onlineSearcher = new ServerClient(getActivity(), this);

        activity = (MySymptomsActivity)getActivity();

        selectionHelper = new SelectionHelper(this);

        isDiaryMode = false;

        // Meal mode has no category passed in, so the category is looked up by name; get(0)
        // requires a match.
        if(selectedCategory == null) {
            String query = "name=\"" + mapCategoryName(mealCategory) + "\"";
            selectedCategory = (OrderedItem) new IngestedCategoryDao(database).queryCategories(query).get(0);
        }

        // Starts with empty cursors so the getCount calls in buildMergedCursor and
        // handleSearchResponse have cursors to read.
        onlineCursor = createSearchCursor();
        databaseCursor = createHeaderCursor();
    }

    /**
     * Maps event type names to category names and defaults to "Foods". For example, "Drink" gives
     * "Drinks", and a meal name such as "Breakfast" falls through to "Foods". It reads the field
     * rather than the parameter.
     */
    private String mapCategoryName(EventType mealCategory) {
        String name = "Foods";
        if(this.mealCategory.name.equalsIgnoreCase("Drink")) {
            name = "Drinks";
        } else if(this.mealCategory.name.equalsIgnoreCase("Food")) {
            name = "Foods";
        } else if(this.mealCategory.name.equalsIgnoreCase("Medication")) {
            name = "Medications";
        } else if(this.mealCategory.name.equalsIgnoreCase("Supplements")) {
            name = "Supplements";
        } else if(this.mealCategory.name.equalsIgnoreCase("Stress")) {
            name = "Stressors";
        } else if(this.mealCategory.name.equalsIgnoreCase("Exercise")) {
            name = "Exercises";
        } else if(this.mealCategory.name.equalsIgnoreCase("Environment")) {
            name = "Environment";
        } else if(this.mealCategory.name.equalsIgnoreCase("Other")) {
            name = "Other";
        }
        return name;
    }



    @Override
    public boolean hasValue(String uuid) {
        return selectionHelper.isSelected(uuid, selectedItems);
    }


    private String searchTerm;

    TextWatcher searchTextWatcher = new SearchTextWatcher(this);


    /**
     * Dispatches on the row's _id. -9 and -10 (notes and headers) do nothing. -8 searches online,
     * -99 fetches the online item, -11 clears the selection, and any other id selects the local
     * item by its uuid.
     */
    final void onResultClicked(String uuid, String itemUuid) {
        if(uuid.equalsIgnoreCase("-9") || uuid.equalsIgnoreCase("-10")) {

        } else {
            if(uuid.equalsIgnoreCase("-8")) {
                searchOnline(searchText.getText().toString());
            } else if(uuid.equalsIgnoreCase("-99")) {
                requestItem(itemUuid);
            } else if(uuid.equalsIgnoreCase("-11")) {
                clearSelection();
            } else {
                selectItem(itemUuid);
            }
        }
    }

    private void clearSelection() {
        // Passes null to onItemRemoved to clear the selection, then hides the keyboard and closes.
        callback.onItemRemoved(null);
        hideKeyboardAndClose();
    }

    private void selectItem(String itemUuid) {
        IngestedItem obj = itemRepository.findByUuid(itemUuid);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The check against adding an item to itself compares names, ignoring case, as
        // createNewItem does.
        if(parentItem != null && obj.name.equalsIgnoreCase(parentItem.name)) {
            if(getActivity() != null)
                Toast.makeText(getActivity(),"You can't add an item to itself!",Toast.LENGTH_SHORT).show();
            return;
        }

        if(isDiaryMode) {
            if (multiSelectEnabled) {
                boolean selected = adapter.toggleSelection(obj.uuid);
                adapter.notifyDataSetChanged();

                if (selected) {
                    callback.onItemAdded(obj);
                } else {
                    callback.onItemRemoved(obj);
                }
            } else {
                callback.onItemAdded(obj);
                activity.hideKeyboardAndPop();
            }
        } else {
            openItemScreen(obj, EditMode.PREVIEW);
        }
    }

    boolean isDiaryMode;
    private int onlineOffset = 0;
    private int pageSize = 20;

    /**
     * Has the same nine columns as createHeaderCursor, except the fifth is named baseitemname.
     */
    private MatrixCursor createSearchCursor() {
        String[] columns = new String[] {"_id", "uuid", "name", "brand", "baseitemname", "ingredientnames", "ingredientcount", "usage", "isitem"};
        MatrixCursor cursor = new MatrixCursor(columns);
        return cursor;
    }

    /**
     * Sections are stacked in this order: favourites header and rows, my-items header and rows
     * (meal categories only), database header and rows, then the search header and online rows.
     */
    private void buildMergedCursor() {
        Cursor favHeaders = buildFavouritesCursor();
        Cursor myItemsHeaders = buildMyItemsCursor();
        Cursor databaseHeader = buildDatabaseCursor();
        MatrixCursor searchHeader = createSearchCursor();

        Cursor cursor = null;

        // "Search for: <text>" (-8) is offered only before any online rows exist and when no
        // barcode is searched.
        if(onlineCursor.getCount() == 0 && initialQuery == null) {
            searchHeader.addRow(new Object[]{-8, -8, "Search for: " + searchText.getText().toString(), "", "", "", 0, 0, 0});
        }

        boolean isMealCategory = !isSingleCategory && (mealCategory.name.equalsIgnoreCase("Breakfast") || mealCategory.name.equalsIgnoreCase("Lunch") ||
                mealCategory.name.equalsIgnoreCase("Dinner") || mealCategory.name.equalsIgnoreCase("Snack"));

        if(isSingleCategory || !isMealCategory) {
            cursor = new MergeCursor(new Cursor[]{favHeaders, favouritesCursor, databaseHeader, databaseCursor, searchHeader, onlineCursor});
        } else {
            cursor = new MergeCursor(new Cursor[]{favHeaders, favouritesCursor, myItemsHeaders, myItemsCursor, databaseHeader, databaseCursor, searchHeader, onlineCursor});
        }

        mergedCursor = cursor;
        updateAdapterCursor(mergedCursor);
    }

    final void searchOnline(String query) {
        // Needs at least 3 characters. The first page resets the offset to 0, and later "Search
        // more..." clicks reuse the offset that handleSearchResponse advanced.
        if(query.length() >= 3) {
            TextView statusMessage = (TextView) rootView.findViewById(R.id.status_message);
            statusMessage.setText("Searching...");
            View spinner = rootView.findViewById(R.id.spinner);
            spinner.setVisibility(View.VISIBLE);

            if(firstOnlinePage) {
                onlineOffset = 0;
                firstOnlinePage = false;
            }

            onlineSearcher.search(query, selectedCategory.recordId, onlineOffset, pageSize);
        } else {
            if(getActivity() != null)
                Toast.makeText(getActivity(), "Online search requires a minimum of 3 characters", Toast.LENGTH_SHORT).show();
        }
    }

    private MatrixCursor buildFavouritesCursor() {
        MatrixCursor favHeaders = createHeaderCursor();
        // Headers appear only when favourites exist. The title is "ITEMS IN MY DIARY" in
        // single-category mode, or, for example, "FAVORITES FOR LUNCH" in meal mode.
        if(favouritesCursor != null && favouritesCursor.getCount() != 0) {
            String name = "ITEMS IN MY DIARY";
            if (mealCategory != null)
                name = "FAVORITES FOR " + mealCategory.name.toUpperCase();

            // Kind-selection mode with a parent already linked to a base item adds the -11 "Clear
            // current selection" row above the header.
            if(!isKindMode && parentItem.baseItemId != null) {
                favHeaders.addRow(new Object[]{-11, -11, "Clear current selection", "", "", "", 0, 0, 0});
            }

            favHeaders.addRow(new Object[]{-10, -10, name, "", "", "", 0, 0, 0});

            if (favouritesCursor == null || (favouritesCursor != null && favouritesCursor.getCount() == 0)) {
                favHeaders.addRow(new Object[]{-9, -9, "No matching favorites", "", "", "", 0, 0, 0});
            }
        }
        return favHeaders;
    }

    private MatrixCursor buildMyItemsCursor() {
        MatrixCursor myItemHeaders = createHeaderCursor();
        if(myItemsCursor != null && myItemsCursor.getCount() != 0) {
            myItemHeaders.addRow(new Object[]{-10, -10, "MY ITEMS", "", "", "", 0, 0, 0});
        }
        return myItemHeaders;
    }

    private MatrixCursor buildDatabaseCursor() {
        MatrixCursor headerCursor3 = createHeaderCursor();
        headerCursor3.addRow(new Object[] {-10, -10, "DATABASE", "", "", "", 0, 0, 0});

        // Terms shorter than 3 characters with no local hits get a hint to type more.
        if(searchTerm.length() < 3) {
            if (databaseCursor == null || (databaseCursor != null && databaseCursor.getCount() == 0)) {
                headerCursor3.addRow(new Object[]{-9, -9, "No match - enter more characters", "", "", "", 0, 0, 0});
            }
        }

        return headerCursor3;
    }

    /**
     * Single quotes are doubled for the SQL literal, so a barcode 12'3 is queried as '12''3'.
     */
    private String buildBarcodeQuery(String initialQuery) {
        return "select ingested._id, ingested.uuid, ingested.name, ingested.brand, ingested.baseitem, ingested.ingredientnames, ingested.ingredientcount, ingested.usage, ingested.accuracyscore, ingested.isitem " +
                "from ingested where barcode = '" + initialQuery.replace("'", "''") + "' AND deleted=0 AND user='" + SessionManager.createSessionStore().uuid + "'";
    }

    @Override
    public void onResponse(Object response, RequestType requestType) {
        // Hides the spinner shown by searchOnline or requestItem before dispatching on the request
        // type.
        rootView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

        if(requestType == RequestType.ITEM_SEARCH) {
            handleSearchResponse(response);
        } else if(requestType == RequestType.GET_ITEM) {
            handleItemResponse(response);
        }
    }

    /**
     * Defaults to true; only newKindInstance sets it, and false means kind selection.
     */
    private boolean isKindMode = true;

    /**
     * -8 starts an online search and type "-99" fetches the item; both return false. Otherwise it
     * reports whether the local item is among selectedItems.
     */
    private boolean handleItemTap(String type, String uuid)
    {
        if(uuid.equalsIgnoreCase("-8")) {
            searchOnline(searchText.getText().toString());
            return false;
        } else if(type.equalsIgnoreCase("-99")) {
            requestItem(uuid);
            return false;
        }

        IngestedItem obj = itemRepository.findByUuid(uuid);

        boolean selected = selectionHelper.isSelected(obj, selectedItems);

        return selected;
    }

    /**
     * Closes the old cursor before querying. runSearch calls buildMergedCursor right after, so the
     * adapter stops reading the closed cursor.
     */
    private Cursor runQueryReplacing(Cursor c, String dbQuery) {
        if(c != null) c.close();
        return database.rawQuery(dbQuery, null);
    }
}
