/*
 * Shows one ingested item as a scrolling list of rows and lets the user edit its name, brand,
 * barcode, category, base item and ingredients, then save, copy or delete it. onCreate opens the
 * DAOs over the shared database. onCreateView loads the item's first-level ingredient links into
 * an original pair of lists and an editable working pair, and refreshRows rebuilds every row from
 * the item and the working lists. The working lists ingredientUuids and ingredientLinks are kept
 * parallel, entry i of one matching entry i of the other, and each add, remove or swap edits both.
 * Saving runs from the options menu through saveItem and computeChangeType to persistItem,
 * sometimes via a share prompt, and edits to a stored item go through saveChanges, which stores a
 * new record and offers mergeItems to repoint diary details, recipes and favourites to it.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemCallback;
import app.diary.ui.ItemChangeListener;
import app.diary.ui.ItemDetailListener;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;
import app.barcode.BarcodeResultHandler;
import app.db.DatabaseUpgrader;
import app.db.dao.FavouriteDao;
import app.db.dao.FlattenedDao;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ScoreDao;
import app.db.dao.ServingSizeDao;
import app.model.FoodItem;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.OrderedItem;
import app.model.RankedEntry;
import app.model.ReactionStat;
import app.model.TrackedEvent;
import app.export.ItemStore;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.diary.ScreenFragment;
import app.camera.FloatValueListener;
import app.camera.IngredientQuantityDialog;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.EmptySymptomStub;
import com.teldanex.mysymptomsbase.rows.EventItemRow;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.IndexedList;
import com.teldanex.mysymptomsbase.rows.IndexedText;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringPair;
import com.teldanex.mysymptomsbase.rows.TextValue;
import com.teldanex.mysymptomsbase.rows.TitledEntry;
import com.teldanex.mysymptomsbase.rows.TripleEntry;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/*
 * Displays the details of a food, supplement, medication, drink, activity, or environmental item
 */
public class ItemDetailFragment extends ScreenFragment implements ItemDetailListener, EventCallbacks, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, ItemPickListener, RefreshCallback, ItemSelectionListener, BarcodeResultHandler, ItemChangeListener, FloatValueListener {

    /**
     * Empty callback; a finished refresh needs no work on this screen.
     */
    @Override
    public void onRefreshComplete() {

    }

    /**
     * Always reports false; showAlreadyAddedToast asks eventListener's isDuplicate, not this one.
     */
    @Override
    public boolean isDuplicate(String param1) {
        return false;
    }

    /**
     * Empty: field updates sent to this screen are ignored; mergeItems is where this screen calls
     * updateField on its own eventListener.
     */
    @Override
    public void updateField(String param1, String param2) {

    }

    /**
     * Always answers false; this screen never reports a key as present.
     */
    @Override
    public boolean hasKey(String param1) {
        return false;
    }

    /**
     * Always false; deleteItemData calls hasValue on eventListener only as a notification and
     * ignores the result.
     */
    @Override
    public boolean hasValue(String param1) {return false;}

    /**
     * No-op implementation required by the listener interface.
     */
    @Override
    public void selectValue(String param1) {}

    /**
     * No-op implementation; dialog actions are handled through selectIndex instead.
     */
    @Override
    public void triggerAction(DialogAction param1) {}

    /**
     * The selected index is either a row id placed by refreshRows (1001 delete, 1002 copy, 1003
     * duplicates), -66 for the item info row, or a yes/no button id used for community voting.
     */
    @Override
    public void selectIndex(int param1) {
        // row ids: 1002 copy, 1001 delete, 1003 duplicates
        if (param1 == -66) {
            // Pushes ReportItemFragment for this item's uuid and name on the activity's stack,
            // animated.
            openItemInfo();
        } else if (param1 == R.id.yes_button) {
            // A vote changes nothing locally; sendFeedback only queues the request and thanks the
            // user.
            sendFeedback("/public/item/upvote/");
        } else if (param1 == R.id.no_button) {
            sendFeedback("/public/item/downvote/");
        } else if (param1 == 1002) {
            // Copying needs a name because the copy's name is built from it, e.g. "Bread" becomes
            // "Bread COPY"; an empty name stops here with a toast.
            if (item.name.length() == 0) {
                Toast.makeText(getActivity(), "Please provide a name", Toast.LENGTH_SHORT).show();
                return;
            }
            copyItem();
        } else if (param1 == 1001) {
            confirmDelete();
        } else if (param1 == 1003) {
            openDiaryLink();
        }
    }

    @Override
    public void onBarcodeDetected(String param1) {
        // The scanned code only lands on the in-memory item; computeChangeType later compares it
        // with the stored barcode, and a barcode added where none was stored counts as
        // ONLY_BARCODE_ADDED.
        item.barcode = param1;
    }

    @Override
    public void onSelected(String param1) {
        // Opens the quantity dialog for the tapped ingredient uuid, seeded with that link's
        // serving size and quantity, with this fragment set as its quantity listener.
        androidx.fragment.app.FragmentTransaction c = getFragmentManager().beginTransaction();
        IngredientQuantityDialog cd = new IngredientQuantityDialog();
        IngredientLink ingredientLink = findLinkByUuid(param1);
        if (ingredientLink != null) {
            Bundle b = new Bundle();
            b.putString("ingestedUUID",param1);
            // A link with no serving size falls back to servingSizeUuid, which refreshRows leaves
            // holding the serving size of the last listed ingredient that had one.
            if (ingredientLink.servingSizeId!=null){
                b.putString("servingSizeUUID", ingredientLink.servingSizeId);
            } else {
                b.putString("servingSizeUUID", servingSizeUuid);
            }
            b.putFloat("quantity",ingredientLink.quantity);
            cd.setArguments(b);
            cd.setQuantityListener(this);
            cd.show(c,"qty");
        }
    }

    @Override
    public void onValueChanged(String param1, String param2, float param3) {
        // Records the new serving size and quantity on the ingredient's link, then redraws so the
        // row's amount, quantity times serving size, is recomputed.
        IngredientLink ingredientLink = findLinkByUuid(param1);
        int pos = ingredientLinks.indexOf(ingredientLink);
        if (ingredientLink!=null) {
            ingredientLink.servingSizeId = param2;
            ingredientLink.quantity = param3;
            ingredientLinks.set(pos, ingredientLink);
        }
        refreshRows();
    }

    @Override
    public void save( String str, String param2) {
        // Swaps ingredient str for param2 while keeping its quantity and serving size: the old
        // entry leaves both parallel lists at the same index and the new one is appended to both,
        // so it moves to last place. Example: uuids [a, b, c] after save(a, x) become [b, c, x].
        // str must be present in ingredientUuids.
        int pos = ingredientUuids.indexOf(str);
        IngredientLink oldLink = (IngredientLink) ingredientLinks.get(pos);
        IngredientLink newLink = new IngredientLink();
        newLink.parentUuid = item.uuid;
        newLink.childUuid = param2;
        newLink.quantity = oldLink.quantity;
        newLink.servingSizeId = oldLink.servingSizeId;
        ingredientLinks.remove(pos);
        ingredientUuids.remove(str);
        ingredientLinks.add(newLink);
        ingredientUuids.add(param2);
    }

    /**
     * Chooses what onItemAdded and onItemRemoved act on: true edits the ingredient lists, false
     * sets or clears the item's base item shown as "A KIND OF".
     */
    boolean isIngredientMode;
    /**
     * The item being edited; changes stay in memory until a save, and saveChanges briefly clears
     * its uuid to store it as a new record.
     */
    IngestedItem item;
    IngestedStore itemDao;
    private IngestedCategoryDao categoryDao;
    private IngestedLinkDao ingestedLinkDao;
    private IngestedDetailDao ingredientDao;
    private FavouriteDao favouriteDao;
    /**
     * Holds ReactionStat rows keyed by ingesteduuid; deleteItemData removes the item's rows
     * through it.
     */
    private ScoreDao barcodeDao;
    /**
     * Reads and updates the diary events (TrackedEvent) whose details reference the item.
     */
    private IngestedEventStore servingSizeDao;
    /**
     * Serving sizes (FoodItem) looked up by uuid; refreshRows multiplies a link's quantity by one
     * of these sizes.
     */
    private ServingSizeDao servingUnitDao;
    /**
     * Category record for item.category2, loaded in onCreateView; its label chooses which rows
     * refreshRows builds and whether saveItem reads a brand.
     */
    OrderedItem category = null;
    private SQLiteDatabase database;
    /**
     * Working list of ingredient uuids, index-aligned with ingredientLinks; the two are always
     * edited together.
     */
    ArrayList ingredientUuids = null;
    private ArrayList ingredientLinks;
    /**
     * The ingredients as loaded, compared with the working lists in computeChangeType and used by
     * copyItem; a null originalUuids tells onCreateView nothing has been loaded yet.
     */
    private ArrayList originalUuids = null;
    private ArrayList originalLinks;
    /**
     * Old-to-new serving size uuids filled by saveChanges and read by mergeItems to repoint diary
     * details.
     */
    private HashMap uuidMap;
    /**
     * Lets the "viewing the copied item" dialog show once per fragment instance, not again when
     * the view is rebuilt.
     */
    private boolean showCopyMessage = true;
    /**
     * Share choice handed to ItemStore.save in storeItem; saveWithShare sets it before persisting.
     */
    boolean shareOnSave = false;
    /**
     * Last serving size uuid met while building ingredient rows; onSelected uses it as a fallback.
     */
    private String servingSizeUuid = null;

    /**
     * Set when this screen was opened from another item screen; persistItem and saveChanges report
     * to it and take their own back-stack paths.
     */
    private ItemDetailListener parentListener = null;
    /**
     * Receives isDuplicate, updateField and hasValue calls from this screen; only the
     * listener-taking factories set it.
     */
    private EventCallbacks eventListener = null;
    /**
     * Rebuilt on every refreshRows; saveItem reads the brand from its autoCompleteView, so the
     * rows must be built before saving.
     */
    RowAdapter rowAdapter;

    private int selectedMenuId;
    private ScrollView scrollView;
    private View rootView;
    String parentName;
    /**
     * Set by the factories; picks the title, whether links are loaded, whether copy, duplicates
     * and delete rows show, the default change type and how far saving pops the back stack.
     */
    private EditMode mode;
    TrackedEvent servingSize;
    private View.OnClickListener clickListener;
    /**
     * Told onToggle(true) before a new or changed item is saved and onError(name) after
     * persistItem stores it.
     */
    ItemCallback callback = null;

    /**
     * Requests a sync and leaves after a merge. COPY_PREVIEW pops with 3 rather than PREVIEW's 2
     * because copyItem pushed the copy on top of a PREVIEW screen.
     */
    final void returnToCaller() {
        MySymptomsApplication.getInstance().requestSync();
        MySymptomsActivity c = (MySymptomsActivity) getActivity();
        if(mode == EditMode.COPY_PREVIEW) {
            // go back in current stack
            c.popBackStackTo(3);
        } else if (mode == EditMode.PREVIEW) {
            // go back in current stack
            c.popBackStackTo(2);
        } else {
            c.hideKeyboardAndPop();
        }
    }

    private void openItemInfo() {
        MySymptomsActivity c = (MySymptomsActivity) getActivity();
        c.pushFragmentAnimated(ReportItemFragment.newInstance(item.uuid, item.name), true);
    }

    /**
     * Same exit as returnToCaller's default branch: request a sync, then hide the keyboard and
     * pop.
     */
    private void closeScreen() {
        MySymptomsApplication.getInstance().requestSync();
        MySymptomsActivity c = (MySymptomsActivity) getActivity();
        c.hideKeyboardAndPop();
    }

    /**
     * Builds every row from scratch out of item, category and the working ingredient lists, wraps
     * them in a new RowAdapter, and replaces the scroll view's content with the adapter's views;
     * it runs again after each edit that must show.
     */
    private void refreshRows() {
        ArrayList symptomRows = new ArrayList();
        IconResolver iconResolver = new IconResolver(database);

        int itemIconId;
        symptomRows.add(new LimitHolder(10));
        // Only set through newInstanceWithParentName, e.g. item "Flour" with parent "Bread" gives
        // the pair ("Flour", "  (in Bread)").
        if (parentName != null) {
            symptomRows.add(new StringPair(item.name, (("  (in "+parentName)+")")));
        }
        itemIconId = iconResolver.iconForItem(item);
        symptomRows.add(new IndexedText(itemIconId, item.name,null));

        // Brand and barcode rows appear only for the four consumable categories; the label match
        // ignores case.
        if (category.label.equalsIgnoreCase("Drinks") ||
            category.label.equalsIgnoreCase("Foods") ||
            category.label.equalsIgnoreCase("Medications") ||
            category.label.equalsIgnoreCase("Supplements")) {
            String brand = "";
            // A missing brand and the literal text "null" both show as an empty field.
            if (item.brand != null) {
                if (!item.brand.equalsIgnoreCase("null")) {
                    brand = item.brand;
                }
            }
            symptomRows.add(new TextValue(brand));
            symptomRows.add(new TripleEntry(null,"BARCODE", item.barcode, null, true, -1));
        }

        if (category.label.equalsIgnoreCase("Drinks") ||
            category.label.equalsIgnoreCase("Foods") ||
            category.label.equalsIgnoreCase("Medications") ||
            category.label.equalsIgnoreCase("Supplements") ) {
            // Offers the four consumable categories as choices. Each row id is the matching
            // category record's id as text, or "-1" when no record has that name, and
            // onItemSelected parses it back into item.category2; currentCategory is the index of
            // the item's own label, 0 if none match.
            final String[] categories = new String[]{"Drinks","Foods","Medications","Supplements"};
            ArrayList radios = new ArrayList();
            int currentCategory = 0;
            for (int t=0; t<categories.length; t++){
                String firstL = categories[t];
                itemIconId = iconResolver.iconForName(firstL);
                String whereFirst = "name=\""+firstL+"\"";
                ArrayList cats = categoryDao.queryCategories(whereFirst);
                long t2 = -1;
                if (cats.size()>0) {
                    OrderedItem c = (OrderedItem) cats.get(0);
                    t2 = c.recordId;
                }
                radios.add(new IconTextRow(""+t2, itemIconId, firstL, true, false,true, -1));
                if (categories[t].equalsIgnoreCase(category.label)) {
                    currentCategory = t;
                }
            }
            symptomRows.add(new IndexedList(itemIconId, radios, currentCategory));

        } else {
            // environment, activity
            symptomRows.add(new TripleEntry(null,"CATEGORY",category.label, null,true, -1));
        }

        // A second store on the same database resolves the base item and each ingredient by uuid;
        // a base item that is not found shows as an empty "A KIND OF" value.
        IngestedRef sessionStore = SessionManager.createSessionStore();
        IngestedStore openHelper = new IngestedStore(database, sessionStore);
        IngestedItem akindof = openHelper.findByUuid(item.baseItemId);
        String akindofName;
        if (akindof != null) {
            akindofName = akindof.name;
        } else {
            akindofName = null;
        }
        symptomRows.add(new TripleEntry(null, "A KIND OF", akindofName, null, true, -1));

        if (category.label.equalsIgnoreCase("Foods")) {
            // Shows "Yes" when notRecipe is false and "No" when it is true.
            String myRecipe = "Yes";
            if (item.notRecipe) {
                myRecipe = "No";
            }
            iconResolver.iconForName("");
            symptomRows.add(new TripleEntry(null, "MY RECIPE", myRecipe, null, true, -1));
        }

        // ingredient title
        String ingTitle;
        if (category.label.equalsIgnoreCase("Foods") ||
                category.label.equalsIgnoreCase("Drinks") ||
                category.label.equalsIgnoreCase("Medications") ||
                category.label.equalsIgnoreCase("Supplements")) {
            ingTitle="INGREDIENTS";
        } else {
            ingTitle="CONTENTS";
        }
        // check the category name
        int br = 0;
        // br is 1 for Exercises and Environment, whose ingredient rows are built without a
        // quantity or serving size.
        if (category.label.equalsIgnoreCase("Exercises") ||
                category.label.equalsIgnoreCase("Environment")) {
            br=1;
        }
        symptomRows.add(new ConstantText(ingTitle));
        int icid = iconResolver.iconForName("green_plus");
        // The "Add..." row has id "-1" and sits directly under the section title.
        symptomRows.add(new IconTextRow("-1", icid, "Add...", null,false, true, -1));
        // Maps each ingredient uuid to its name so rows can be ordered by name through
        // sortByValue; keying by uuid means a uuid listed twice yields one row.
        HashMap sortedMap = new HashMap();
        for (String refId : (ArrayList<String>) ingredientUuids) {
            IngestedItem ig = openHelper.findByUuid(refId);
            sortedMap.put(refId,ig.name);
        }
        sortedMap = sortByValue(sortedMap);
        Set set = sortedMap.entrySet();
        Iterator i = set.iterator();
        while(i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            String refId = (String) me.getKey();
            IngestedItem ig = openHelper.findByUuid(refId);
            if (ig!=null) {
                int icon;
                // A recipe (notRecipe false) gets the recipe icon, a non-recipe with ingredients
                // the item icon, anything else the plain ingredient icon.
                if (!ig.notRecipe) {
                    icon = R.drawable.recipe;
                } else {
                    if (ig.ingredientCount > 0) {
                        icon = R.drawable.item;
                    } else {
                        icon = R.drawable.ingredient;
                    }
                }
                // The parallel lists give the link at the uuid's index; with repeats, the first
                // occurrence is used.
                int index = ingredientUuids.indexOf(refId);
                IngredientLink lnk = (IngredientLink)ingredientLinks.get(index);
                String servingSizeTxt = null;
                // The amount defaults to 1 with no unit; with a serving size it is quantity times
                // size, e.g. quantity 2 of a size-50 serving shows 100.
                float q = 1;
                if (lnk!=null) {
                    FoodItem sizeE = servingUnitDao.findByUuid(lnk.servingSizeId);
                    if (sizeE != null) {
                        q = lnk.quantity * sizeE.size;
                        servingSizeTxt = sizeE.name;
                        servingSizeUuid = sizeE.uuid;
                    }
                }
                if (br==0) {
                    symptomRows.add(new EventItemRow(0, icon, q, servingSizeTxt, ig.name, ig, ig.uuid));
                } else {
                    symptomRows.add(new TitledEntry(0, icon, ig.name, ig, ig.uuid));
                }
            }
        }

        symptomRows.add(new LimitHolder(10));
        // Copy, duplicates and delete only make sense for an item that already exists, so create
        // mode leaves these rows out.
        if (mode!=EditMode.CREATE) {
            symptomRows.add(new EmptySymptomStub());
        }
        if (mode!=EditMode.CREATE) {
            symptomRows.add(new LimitHolder(20));
            symptomRows.add(new ScoreSnapshot(1002, "COPY", getResources().getColor(R.color.button_grey), -1));
            symptomRows.add(new ScoreSnapshot(1003, "DUPLICATES", getResources().getColor(R.color.button_grey), -1));
            symptomRows.add(new ScoreSnapshot(1001, "DELETE", getResources().getColor(R.color.button_red), -1));
        }
        symptomRows.add(new LimitHolder(10));

        // The array handed to RowAdapter is 3 for Foods or 2 otherwise, followed by the ingredient
        // count plus one, e.g. a food with 4 ingredients gives {3, 5}.
        int[] hc;
        if (category.label.equalsIgnoreCase("Foods")) {
            int seekbarcount = 3;
            int str = ingredientUuids.size() + 1;
            hc = new int[]{seekbarcount, str};
        } else {
            int seekbarcount = 2;
            int str = ingredientUuids.size() + 1;
            hc = new int[]{seekbarcount, str};
        }

        rowAdapter = new RowAdapter(getActivity(), this, symptomRows, hc);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams childLayoutParams = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(childLayoutParams);
        linearLayout.setPadding(0, 0, 0, 0);
        // Old views are removed before the new layout is added, so repeated calls replace the rows
        // instead of stacking them.
        scrollView.removeAllViews();
        scrollView.addView(linearLayout);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Each row view gets its position as id and the shared clickListener built in onCreateView
        // around this fragment.
        for (int i2 = 0; i2 < rowAdapter.getCount(); i2++) {
            View childView = rowAdapter.getView(i2);
            childView.setId(i2);
            if (i2 > 0) {
                relativeParams.addRule(RelativeLayout.BELOW, i2-1);
            }
            linearLayout.addView(childView, relativeParams);
            childView.setOnClickListener(clickListener);
        }
        scrollView.invalidate();
    }

    /**
     * Appends the item's uuid to the vote path and queues a PUT through the sync manager; the
     * thank-you toast shows at once, without waiting for the request.
     */
    private void sendFeedback(String upVote) {
        String query = upVote +item.uuid;
        ApiRequest apiItemRequest = new ApiRequest(RequestType.UPDATE_ITEM, MySymptomsApplication.cloudBaseUrl, query, HttpMethod.PUT, null,true);
        MySymptomsApplication.getInstance().syncManager.enqueueRequest(apiItemRequest, null, null);
        Toast.makeText(getActivity(), "Thanks for your feedback!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The toast shows only when eventListener reports the item as not a duplicate; with no
     * eventListener nothing happens.
     */
    private void showAlreadyAddedToast() {
        if (eventListener!=null) {
            if (!eventListener.isDuplicate(item.uuid)) {
                Toast.makeText(getActivity(), "Item already added to event", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * No stored row means NEW_ITEM; otherwise the type starts at NO_CHANGE and later checks only
     * raise it. A barcode added where none was stored gives ONLY_BARCODE_ADDED, but a changed
     * barcode, a content difference (compareContent not 0) or any ingredient difference overrides
     * it with OTHER_CHANGES.
     */
    private ItemChangeType computeChangeType() {
        ItemChangeType changeType;
        IngestedItem oldItem = itemDao.findByUuid(item.uuid);
        if (oldItem==null) {
            // new item!
            return ItemChangeType.NEW_ITEM;
        }
        changeType = ItemChangeType.NO_CHANGE;

        // Stored null and new null stay NO_CHANGE; a stored barcode replaced by null counts as
        // OTHER_CHANGES because equalsIgnoreCase(null) is false.
        if (oldItem.barcode==null) {
            if (item.barcode!=null) {
                changeType = ItemChangeType.ONLY_BARCODE_ADDED;
            }
        } else if (!oldItem.barcode.equalsIgnoreCase(item.barcode)) {
            changeType = ItemChangeType.OTHER_CHANGES;
        }

        int diff = item.compareContent(oldItem);
        if (diff!=0) {
            changeType = ItemChangeType.OTHER_CHANGES;
        }

        // Uses containsAll plus equal size, e.g. working [a, c] against original [a, b] fails
        // because b is not contained.
        boolean contains = ingredientUuids.containsAll(originalUuids);
        if ((!contains)||(ingredientUuids.size()!=originalUuids.size())) {
            changeType = ItemChangeType.OTHER_CHANGES;
        }

        // Links are compared pairwise by position, so the same links in another order, as save
        // produces by appending, also count as OTHER_CHANGES.
        if (originalLinks.size()!=ingredientLinks.size()) {
            changeType = ItemChangeType.OTHER_CHANGES;
        } else {
            for (int t=0; t<originalLinks.size(); t++) {
                if (!((IngredientLink)originalLinks.get(t)).matchesIngredient(((IngredientLink)ingredientLinks.get(t)))) {
                    changeType = ItemChangeType.OTHER_CHANGES;
                }
            }
        }
        return changeType;
    }

    /**
     * Pushes the duplicates screen for this item's uuid and name, animated.
     */
    private void openDiaryLink() {
        MySymptomsActivity c = (MySymptomsActivity) getActivity();
        c.pushFragmentAnimated(DuplicateItemsFragment.newInstance(item.uuid, item.name), true);
    }

    private void saveItem() {
        String brand = null;
        if (
            category.label.equalsIgnoreCase("Drinks") ||
            category.label.equalsIgnoreCase("Foods") ||
            category.label.equalsIgnoreCase("Medications") ||
            category.label.equalsIgnoreCase("Supplements") ) {
            // The brand comes from the adapter's text field, not from onValue; an empty field
            // saves null, and categories outside the four consumables always save a null brand.
            String brandL = rowAdapter.autoCompleteView.getText().toString();
            if (brandL.length()>0) {
                brand = brandL;
            }
        }
        item.brand = brand;
        item.lastModified = new Date();
        // revision 0 marks the item as changed, so the next sync sends it.
        item.revision=0;
        // Default when the item has no uuid: NEW_ITEM in CREATE and COPY, NO_CHANGE in VIEW,
        // PREVIEW and COPY_PREVIEW; an item with a uuid is classified by computeChangeType
        // instead.
        ItemChangeType changeType = ItemChangeType.NEW_ITEM;
        if ((mode==EditMode.VIEW)||(mode==EditMode.PREVIEW)||(mode==EditMode.COPY_PREVIEW)) {
            changeType = ItemChangeType.NO_CHANGE;
        }

        if (item.uuid!=null) {
            changeType = computeChangeType();
        }

        // New or changed items clear the flattened rows stored under parent "-1", tell callback,
        // then may prompt to share; NO_CHANGE and ONLY_BARCODE_ADDED go straight to persistItem
        // with shareOnSave as it was.
        if ((changeType==ItemChangeType.NEW_ITEM)||(changeType==ItemChangeType.OTHER_CHANGES)) {
            FlattenedDao flattenedDao = new FlattenedDao(database, SessionManager.createSessionStore());
            flattenedDao.deleteByParentUuid("-1");
            if (callback!=null) {
                callback.onToggle(true);
            }
            saveWithShare(changeType);
        } else {
            persistItem(changeType);
        }
    }

    private void confirmDelete() {
        // The dialog is built on the hosting activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // First of two confirmations; not cancelable, so the user must pick Yes or No, and both
        // listeners receive this fragment.
        alertDialogBuilder.setTitle("Delete Item");
        // set dialog message
        alertDialogBuilder
                .setMessage("This will delete all occurances of this item.\n\nAre you sure?")
                .setCancelable(false)
                .setPositiveButton("Yes",new ReviewConfirmListener(this))
                .setNegativeButton("No",new ReviewCancelListener(this));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The clone loses its uuid so it saves as a new record, and gets a fresh creation time and "
     * COPY" on its name. Its ingredients come from originalLinks and originalUuids, the lists as
     * loaded, and the new lists serve as both original and working lists on the copy screen, which
     * has no parentListener. Copying from PREVIEW uses COPY_PREVIEW so returnToCaller pops one
     * level further.
     */
    private void copyItem() {
        try {
            IngestedItem copy = (IngestedItem) item.clone();
            copy.uuid = null;
            copy.creationDate = (new Date()).getTime();
            copy.notEditable = false;
            copy.name = (copy.name + " COPY");
            ArrayList newLinks = IngredientLink.copyList(originalLinks);
            ArrayList newUUIDs = (ArrayList) originalUuids.clone();
            MySymptomsActivity c = (MySymptomsActivity) getActivity();
            EditMode newMode = EditMode.COPY;
            if (mode == EditMode.PREVIEW) {
                newMode = EditMode.COPY_PREVIEW;
            }
            ItemDetailFragment pf = ItemDetailFragment.newInstanceWithIngredients(null, eventListener, callback, copy, null, newMode, newUUIDs, newLinks);
            c.pushFragmentAnimated(pf, true);
        } catch (CloneNotSupportedException e) {
            // A clone failure only shows a toast and prints the trace; no screen is pushed.
            Toast.makeText(getActivity(), "Sorry - something went wrong!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * update/merge the existing ingested item in place
     */
    private void saveChanges() {
        // the existing item
        IngestedItem newItem = itemDao.findByUuid(item.uuid);
        // Clearing item.uuid before storeItem makes the edit a separate record, and item.uuid is
        // read afterwards as its id, while newItem keeps the stored one. If the save fails, the
        // old uuid is put back so the screen still refers to the stored item.
        ItemStore itemStore = new ItemStore(database, SessionManager.createSessionStore());
        item.lastModified = new Date();
        item.notEditable = false;
        item.revision=0;
        item.uuid = null;
        if (!storeItem(itemStore, ItemChangeType.OTHER_CHANGES)) {
            item.uuid = newItem.uuid;
            return;
        }
        uuidMap = new HashMap();
        // Copies each of the current user's serving sizes from the old item to the new one under a
        // fresh random uuid, recording old uuid to new uuid in uuidMap for mergeItems.
        ServingSizeDao servingUnitDao = new ServingSizeDao(DatabaseUpgrader.database, SessionManager.createSessionStore());
        ArrayList portions = servingUnitDao.queryList("ingesteduuid='"+newItem.uuid+"' AND user='" + SessionManager.createSessionStore().uuid+"'");

        for (int t=0; t<portions.size(); t++) {
            FoodItem portion = (FoodItem)portions.get(t);
            FoodItem fv = new FoodItem(portion);
            fv.item = item.uuid;
            fv.uuid = UUID.randomUUID().toString();
            servingUnitDao.save(fv);
            uuidMap.put(portion.uuid, fv.uuid);
        }
        // Inside another item's screen, the parent swaps its ingredient to the new uuid and this
        // screen closes with no merge dialog; otherwise the user chooses between applying the
        // changes and keeping a separate item.
        if (parentListener!=null) {
            parentListener.save(newItem.uuid, item.uuid);
            MySymptomsApplication.getInstance().requestSync();
            MySymptomsActivity c = (MySymptomsActivity) getActivity();
            c.hideKeyboardAndPop();
        } else {
            applyChanges(newItem, item);
        }
    }

    /**
     * delete the ingested item and the diary reference if there is one
     */
    final void deleteItemData(){
        // Each diary detail holding the item is removed, after its event is stamped and set to
        // revision 0 so the event syncs as changed.
        String whereMeal = "ingesteduuid='"+item.uuid+"'";
        ArrayList meals = ingredientDao.queryDetails(whereMeal);
        for (int t=0; t<meals.size(); t++) {
            IngestedDetail meal = (IngestedDetail)meals.get(t);
            // event containing this meal
            TrackedEvent e = servingSizeDao.findEventById(meal.ingestedEventId);
            if (e!=null) {
                e.lastModified = new Date();
                e.revision = 0;
                servingSizeDao.updateInTransaction(e);
            }
            ingredientDao.deleteDetail(meal.recordId);
        }
        String whereItemData = "ingesteduuid='"+item.uuid+"'";
        // The item's ReactionStat rows are deleted one by one inside transactions.
        ArrayList portions = barcodeDao.findWhere(whereItemData);
        for (int t=0; t<portions.size(); t++) {
            ReactionStat portion = (ReactionStat)portions.get(t);
            barcodeDao.deleteByIdInTransaction(portion.id);
        }
        // supplements, recipes this item is a part of
        String equalsParent = "ingestedparentuuid='"+item.uuid+"'";
        String equalsChild = "ingestedchilduuid='"+item.uuid+"'";
        // Links where the item is either parent or child are all removed; for each, the link's
        // parent item, if found, loses this item from its names and count.
        String whereRef = equalsParent+" OR "+equalsChild;

        ArrayList linksR = ingestedLinkDao.findLinks(whereRef);

        for (int t=0; t<linksR.size(); t++) {
            // supplements, recipes this item is a part of
            IngredientLink ri = (IngredientLink)linksR.get(t);
            // Name removal strips ", name" first and then any bare name, e.g. "Egg, Milk" without
            // Milk gives "Egg"; the count drops by one per link.
            IngestedItem recipe = itemDao.findByUuid(ri.parentUuid);
            if (recipe!=null) {
                // remove this item's name from the recipe's ingredient names
                recipe.ingredientNames = recipe.ingredientNames.replace(", "+item.name, "").replace(item.name, "");
                // one ingredient fewer
                recipe.ingredientCount--;
                recipe.lastModified = new Date();
                recipe.revision = 0;
                itemDao.saveInTransaction(recipe);
            }
            ingestedLinkDao.deleteLinkInTransaction(ri.recordId);
        }
        String whereRecord = "ingesteduuid='"+item.uuid+"'";
        ArrayList faves = favouriteDao.queryFavourites(whereRecord);
        for (int t=0; t<faves.size(); t++) {
            RankedEntry f = (RankedEntry)faves.get(t);
            favouriteDao.deleteWithTransaction(f.recordId);
        }
        // The item itself is soft-deleted: marked deleted and saved with revision 0 rather than
        // removed, followed by a sync request.
        item.deleted = true;
        item.lastModified = new Date();
        item.revision = 0;
        itemDao.saveInTransaction(item);
        MySymptomsApplication.getInstance().requestSync();
        if (eventListener!=null) {
            eventListener.hasValue(item.uuid);
        }
    }

    /**
     * Second, non-cancelable confirmation warning that the delete is irreversible; both buttons go
     * to listener objects built around this fragment.
     */
    final void confirmPermanentDelete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Confirm Delete Item");
        // set dialog message
        alertDialogBuilder
                .setMessage("This operation is irreversible.\n\nAre you sure?")
                .setCancelable(false)
                .setPositiveButton("Yes",new ConfirmResetClickListener(this))
                .setNegativeButton("No",new CancelDialogListener(this));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The title offers the opposite of the current state: a non-recipe item (notRecipe true) reads
     * "Change to Recipe?". This fragment is the dialog's callback, and onRefresh flips notRecipe
     * and redraws.
     */
    final void showChangeTypeDialog() {
        String title;
        if (item.notRecipe) {
            title = "Recipe?";
        } else {
            title = "Item?";
        }
        ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance();
        cdf.callback = this;
        cdf.title = "Change to "+title;
        cdf.positiveText = "YES";
        cdf.negativeText = "NO";
        cdf.show(getFragmentManager(), "Change Type");
    }

    @Override
    public void onResume() {
        super.onResume();
        MySymptomsActivity c = (MySymptomsActivity)getActivity();
        // Re-enables the up arrow every time the screen returns to the front.
        c.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onItemSelected(AdapterView parentv, View view, int position, long id) {
        // The selected row's id text is a category record id, or -1 when refreshRows found none,
        // parsed straight into item.category2; nothing is redrawn.
        IconTextRow dat = (IconTextRow) parentv.getItemAtPosition(position);
        item.category2 = Integer.parseInt(dat.id);
    }

    @Override
    public void onNothingSelected(AdapterView p1) {
    }

    // entry points for the dialog and animation listeners
    static void runShowThanksMessage(ItemDetailFragment fragment, ItemChangeType changeType) {
        // Static bridges that pass a fragment and its arguments on to the matching private method.
        fragment.showThanksMessage(changeType);
    }

    static void runPersistItem(ItemDetailFragment fragment, ItemChangeType changeType) {
        fragment.persistItem(changeType);
    }

    static void runMergeItems(ItemDetailFragment fragment, IngestedItem oldItem, IngestedItem newItem, boolean applyChanges) {
        fragment.mergeItems(oldItem, newItem, applyChanges);
    }

    private IngredientLink findLinkByUuid(String uuid) {
        // Relies on the parallel lists: the link sits at the uuid's index. The uuid must be
        // present, since indexOf returns -1 for a missing one and ArrayList.get rejects that
        // index.
        int pos = ingredientUuids.indexOf(uuid);
        IngredientLink ingredientLink = (IngredientLink)ingredientLinks.get(pos);
        return ingredientLink;
    }

    @Override
    public void onCreate(Bundle b) {

        // An item already set on this instance is kept; only when none is set is the "INGESTED"
        // argument read. All DAOs then open on the shared database with one session store.
        super.onCreate(b);
        setHasOptionsMenu(true);
        database = DatabaseUpgrader.database;
        if (item==null) {
            item = (IngestedItem) getArguments().getSerializable("INGESTED");
        }
        IngestedRef sessionStore = SessionManager.createSessionStore();
        itemDao = new IngestedStore(database, sessionStore);
        categoryDao = new IngestedCategoryDao(database);
        ingestedLinkDao = new IngestedLinkDao(database, sessionStore);
        ingredientDao = new IngestedDetailDao(database, sessionStore);
        favouriteDao = new FavouriteDao(database, sessionStore);
        barcodeDao = new ScoreDao(database);
        servingSizeDao = new IngestedEventStore(database, sessionStore);
        servingUnitDao = new ServingSizeDao(database, sessionStore);
    }

    @Override
    public void selectBrand(String param1) {
        // Removes the ingredient with uuid param1 from both parallel lists at the same index and
        // redraws; the uuid must be present.
        int pos = ingredientUuids.indexOf(param1);
        ingredientLinks.remove(pos);
        ingredientUuids.remove(param1);
        refreshRows();
    }

    private void showThanksMessage(final ItemChangeType changeType) {
        // Shows the thanks text, then fades it from fully visible to invisible over 500 ms after a
        // 500 ms delay; HideAnimationListener receives the view and the change type.
        final TextView thanksView = (TextView) rootView.findViewById(R.id.thanksView);
        thanksView.setVisibility(View.VISIBLE);
        Animation boringAnimation = new AlphaAnimation(1.0f, 0.0f);
        boringAnimation.setInterpolator(new AccelerateInterpolator());
        boringAnimation.setStartOffset(500);
        boringAnimation.setDuration(500);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(boringAnimation);
        thanksView.setAnimation(set);
        set.setAnimationListener(new HideAnimationListener(this,thanksView,changeType));
        thanksView.startAnimation(set);
    }

    public static final ItemDetailFragment newInstance(ItemDetailListener ua, IngestedItem item, TrackedEvent ssize, EditMode mode) {
        // The item travels in the arguments bundle, while the listener, mode, parent name and
        // serving size are plain fields set only on this instance, not stored in the arguments.
        ItemDetailFragment pf = new ItemDetailFragment();
        Bundle args = new Bundle(2);
        args.putSerializable("INGESTED", item);
        pf.setArguments(args);
        pf.parentListener = ua;
        pf.mode = mode;
        pf.parentName = null;
        pf.servingSize = ssize;
        return pf;
    }

    public static final ItemDetailFragment newInstanceWithListeners(ItemDetailListener ua, final EventCallbacks h, ItemCallback nac, IngestedItem item, TrackedEvent ssize, EditMode mode) {
        // Adds the event listener and item callback on top of newInstance.
        ItemDetailFragment pf = newInstance(ua, item, ssize, mode);

        pf.eventListener = h;
        pf.callback = nac;
        return pf;
    }

    public static final ItemDetailFragment newInstanceWithParentName(ItemDetailListener ua, IngestedItem item, TrackedEvent ssize, EditMode mode, String parentName) {
        final ItemDetailFragment pf = newInstance(ua, item, ssize, mode);

        pf.parentName = parentName;
        return pf;
    }

    public static final ItemDetailFragment newInstanceWithIngredients(ItemDetailListener parentListener, final EventCallbacks h, ItemCallback nac, IngestedItem item, TrackedEvent ssize, EditMode mode, ArrayList uuids, ArrayList links) {
        // The same lists become both the original and the working lists, so edits here change
        // both, and onCreateView skips loading links because originalUuids is not null.
        final ItemDetailFragment pf = newInstance(parentListener, item, ssize, mode);
        pf.originalUuids = uuids;
        pf.ingredientUuids = uuids;
        pf.originalLinks = links;
        pf.ingredientLinks = links;
        pf.callback = nac;
        pf.eventListener = h;
        return pf;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        // Clears the menu first so only this screen's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_o_itemdetail,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MySymptomsActivity c = (MySymptomsActivity) getActivity();
        selectedMenuId = item.getItemId();
        // Done and Add run the same path: a null or empty name is refused with a toast, otherwise
        // saveItem runs. Cancel leaves without saving, dropping all in-memory edits.
        if (selectedMenuId == R.id.done) {
            if ((this.item.name==null)||(this.item.name.length()==0)) {
                Toast.makeText(getActivity(),"Please provide a name", Toast.LENGTH_SHORT).show();
                return true;
            }
            saveItem();
            return true;
        } else if (selectedMenuId == R.id.add) {
            if ((this.item.name==null)||(this.item.name.length()==0)) {
                Toast.makeText(getActivity(),"Please provide a name", Toast.LENGTH_SHORT).show();
                return true;
            }
            saveItem();
            return true;
        } else if (selectedMenuId == R.id.cancel) {
            c.hideKeyboardAndPop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.screen_scrollview, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        this.trackScreen("ItemDetailFragment");

        String title = "Item Detail";
        // CREATE shows "New Item" and COPY shows "Item Copy"; every other mode uses "Item Detail".
        if (mode==EditMode.CREATE) {
            title = "New Item";
        } else if (mode==EditMode.COPY) {
            title = "Item Copy";
        }

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

        // Ingredients load only on the first view: originalUuids stays set when the view is
        // rebuilt from the back stack, so working edits survive. VIEW and PREVIEW read the item's
        // direct links and make independent working copies; other modes start with empty working
        // lists.
        if (originalUuids ==null) {
            originalUuids = new ArrayList();
            if ((mode==EditMode.VIEW)||(mode==EditMode.PREVIEW)) {
                // only query the first level
                String whereRef = "ingestedparentuuid='"+item.uuid+"'";
                originalLinks = ingestedLinkDao.findLinks(whereRef);
                // the saved ingredientUuids
                for (IngredientLink ing : (ArrayList<IngredientLink>) originalLinks) {
                    originalUuids.add(ing.childUuid);
                }
                // copy!
                ingredientLinks = IngredientLink.copyList(originalLinks);
                ingredientUuids = (ArrayList<String>) originalUuids.clone();
            } else {
                ingredientLinks = new ArrayList<>();
                ingredientUuids = new ArrayList<>();
            }

        }
        // The category is looked up from item.category2 each time the view is built, before
        // refreshRows needs its label.
        category = categoryDao.getCategoryById(item.category2);

        clickListener = new CategoryButtonClickListener(this);

        refreshRows();

        // Shown once, only in COPY mode; the flag is cleared after the dialog opens.
        if ((showCopyMessage) && (mode == EditMode.COPY)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Item Copy");
            // set dialog message
            alertDialogBuilder
                    .setMessage("You are now viewing the copied item")
                    .setCancelable(false)
                    .setPositiveButton("OK", new NoOpDialogListener(this));

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            showCopyMessage = false;
        }
        return rootView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar p1) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar p1) {
    }

    @Override
    public void onProgressChanged(SeekBar p1, int p2, boolean p3) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the item, its category and the working ingredient uuids under their own keys.
        savedInstanceState.putSerializable("INGESTED",item);
        savedInstanceState.putSerializable("INGESTED_CATEGORY",category);
        savedInstanceState.putSerializable("I2I_ARRAY", ingredientUuids);

    }

    @Override
    public void onValue(Object key, String v) {
        // A String key, such as "Brand", changes nothing here since saveItem reads the brand from
        // the adapter; any other key carries the new item name.
        if (key instanceof String) {
            String keyString = (String)key;
            if (keyString.equalsIgnoreCase("Brand")) {
            }
        } else {
            item.name = v;
        }
    }

    /**
     * toggle recipe mode and refresh (the YES of the change-type dialog)
     */
    @Override
    public void onRefresh() {
        if (item.notRecipe) {
            item.notRecipe = false;
        } else {
            item.notRecipe = true;
        }
        // Redraws so the MY RECIPE row shows the flipped flag.
        refreshRows();
    }

    @Override
    public void onItemAdded(IngestedItem item) {
        if (isIngredientMode) {
            // A new link gets only parent and child uuids; quantity and serving size keep their
            // defaults until edited through onSelected.
            IngredientLink ref = new IngredientLink();
            ref.parentUuid = this.item.uuid;
            ref.childUuid = item.uuid;
            ingredientLinks.add(ref);
            ingredientUuids.add(item.uuid);
        } else {
            // making sure the thing can't reference itself as a kind of
            if ((this.item.uuid==null)||(!(this.item.uuid).equalsIgnoreCase(item.uuid))) {
                this.item.baseItemId = item.uuid;
            } else {
                if (getActivity()!=null) {
                    Toast.makeText(getActivity(), "You can't set a kind of to itself!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onItemRemoved(IngestedItem item) {
        if (isIngredientMode) {
            // Removes the first entry with this uuid from both lists; outside ingredient mode the
            // base item is cleared instead.
            int index = ingredientUuids.indexOf(item.uuid);
            ingredientLinks.remove(index);
            ingredientUuids.remove(item.uuid);
        } else {
            this.item.baseItemId = null;
        }
    }

    private static HashMap sortByValue(HashMap map) {
        // Orders the entries with EntryValueComparator and rebuilds them into a LinkedHashMap,
        // which keeps that order when refreshRows iterates it, though the declared type is
        // HashMap.
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new EntryValueComparator());

        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    /**
     * Consolidate the new item and the old.
     * @param oldItem
     * @param newItem
     * @param applyChanges
     */
    private void mergeItems(IngestedItem oldItem, IngestedItem newItem, boolean applyChanges) {
        oldItem.logDetails();
        newItem.logDetails();
        Date now = new Date();
        // With applyChanges false only the eventListener update and the return run, leaving the
        // new item separate and the old one untouched. With it true, every item whose base is the
        // old item is repointed to the new one and given syncstatus 0 in one transaction.
        if (applyChanges) {
            // a baseItem points to the last item in the edit chain
            // redirect all items using the old base (oldItem)
            String bathSQL = "UPDATE ingested SET baseitem=?, lastmodified=?, syncstatus=0 WHERE baseitem=?";
            database.beginTransaction();
            try {
                database.execSQL(bathSQL, new Object[]{newItem.uuid, now.getTime(), oldItem.uuid});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            // overwrite old reference (to the old item) with that of the new
            String whereMeal = "ingesteduuid='"+oldItem.uuid+"'";
            // Diary details of the old item move to the new uuid, their serving size swapped
            // through the uuidMap built in saveChanges, and each owning event is stamped with
            // revision 0.
            ArrayList meals = ingredientDao.queryDetails(whereMeal);
            for (int t=0; t<meals.size(); t++) {
                IngestedDetail meal = (IngestedDetail) meals.get(t);
                meal.ingestedUuid = newItem.uuid;
                meal.servingSizeUuid = (String) uuidMap.get(meal.servingSizeUuid);
                ingredientDao.updateDetailWithTransaction(meal);
                TrackedEvent e = servingSizeDao.findEventById(meal.ingestedEventId);
                e.revision = 0;
                e.lastModified = now;
                servingSizeDao.updateInTransaction(e);
            }


        }

        // Diary screens hear of the swap in both branches, except for a copy made from a preview.
        if ((eventListener!=null)&&(mode!=EditMode.COPY_PREVIEW)) {
            eventListener.updateField(oldItem.uuid, newItem.uuid);
        }
        if (applyChanges) {
            // replace the old item used in recipes
            String dorSql = "UPDATE ingestedtoingested SET ingestedchilduuid=? WHERE ingestedchilduuid=?";
            // Order matters: child links are repointed first, so the recipe update's subquery on
            // the new uuid finds the recipes that used the old item and marks them modified;
            // favourites move in the same transaction.
            Date date = new Date();
            String recipeModifyUpdate = "UPDATE ingested SET lastmodified=?, syncstatus=0 WHERE uuid IN (SELECT ingestedparentuuid FROM ingestedtoingested WHERE ingestedchilduuid=?)";
            String favoritesSQL = "UPDATE favourites SET ingesteduuid=? WHERE ingesteduuid=?";

            database.beginTransaction();
            try {
                database.execSQL(dorSql, new Object[]{newItem.uuid, oldItem.uuid});
                database.execSQL(recipeModifyUpdate, new Object[]{date.getTime(), newItem.uuid});
                database.execSQL(favoritesSQL, new Object[]{newItem.uuid, oldItem.uuid});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        if (applyChanges) {
            // record the old uuid in the change reference table
            String rsql = "INSERT INTO ingestedchanges VALUES (?, "+ 1 +", ?)";
            // Records the old and new uuids in ingestedchanges, then soft-deletes the old item and
            // updates its links.
            database.beginTransaction();
            try {
                database.execSQL(rsql, new Object[]{oldItem.uuid, newItem.uuid});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // mark old item as deleted
            oldItem.deleted = true;
            oldItem.lastModified = new Date();
            oldItem.revision = 0;
            itemDao.saveInTransaction(oldItem);
            ingestedLinkDao.updateLinksFor(oldItem.uuid);
        }
        // Leaves the screen whether or not changes were applied.
        returnToCaller();
    }

    /**
     * used to confirm merge or apply changes directly
     * @param oldItem
     * @param newItem
     */
    private void showModifiedDialog(final IngestedItem oldItem, final IngestedItem newItem) {
        // Apply Changes goes to CancelableConfirmListener and New Item to ConfirmDialogListener,
        // both given the old and new items; the dialog cannot be dismissed without a choice.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Modified Item");
        // set dialog message
        alertDialogBuilder
                .setMessage("This item is already used in your diary.\n\n" +
                        "Would you like to apply these changes to existing diary events, foods, and recipes OR create a new item?")
                .setCancelable(false)
                .setPositiveButton("Apply Changes", new CancelableConfirmListener(this, oldItem, newItem))
                .setNegativeButton("New Item",new ConfirmDialogListener(this, oldItem, newItem));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void applyChanges(IngestedItem oldItem, IngestedItem newItem) {
        // Shows the merge choice for the stored old item and the newly saved one.
        showModifiedDialog(oldItem, newItem);
    }

    /**
     * Only non-recipe items (notRecipe true) can be shared; recipes always save privately. The
     * prompt runs only if the session asks for it; otherwise the alwaysShare preference decides.
     */
    private void saveWithShare(final ItemChangeType changeType) {
        if (!item.notRecipe) {
            shareOnSave = false;
            persistItem(changeType);
            return;
        }
        // alwaysAsk is checked before alwaysShare; the SHARE and PRIVATE listeners receive
        // changeType, and the "Always" checkbox goes to MultiChoiceListener.
        if (SessionManager.getInstance().getSession().alwaysAsk) {
            CharSequence[] items;
            items = new CharSequence[]{"Always"};
            ArrayList selections = new ArrayList();
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle("Please share this item with the mySymptoms community.");
            b.setMultiChoiceItems(items, null, new MultiChoiceListener(this));
            b.setCancelable(false)
                    .setPositiveButton("SHARE",new PositiveClickListener(this, changeType))
                    .setNegativeButton("PRIVATE",new NegativeClickListener(this, changeType));

            AlertDialog alertDialog = b.create();
            alertDialog.show();
        } else if (SessionManager.getInstance().getSession().alwaysShare) {
            shareOnSave = true;
            persistItem(changeType);
        } else {
            shareOnSave = false;
            persistItem(changeType);
        }
    }

    /**
     * Saves the item; a save that fails is rolled back, told in a toast, and leaves the screen
     * open.
     */
    private boolean storeItem(ItemStore itemStore, ItemChangeType changeType) {
        try {
            // This fragment, the working links, the change type and the share flag all go to
            // ItemStore.save; only a RuntimeException is caught.
            itemStore.save(this, item, ingredientLinks, changeType, shareOnSave);
            return true;
        } catch (RuntimeException e) {
            Toast.makeText(getActivity(), "Sorry - something went wrong!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * stores the item, then returns to the calling screen
     * @param changeType
     */
    private void persistItem(final ItemChangeType changeType) {
        // Edits to a stored item outside the copy modes divert to saveChanges, which saves a
        // separate record and offers the merge; copies always store directly.
        if ((changeType==ItemChangeType.OTHER_CHANGES)&&((mode!=EditMode.COPY)&&(mode!=EditMode.COPY_PREVIEW))) {
            saveChanges();
            return;
        }
        ItemStore itemStore = new ItemStore(database, SessionManager.createSessionStore());
        item.lastModified = new Date();
        item.revision=0;
        // A failed store returns here, so no listener is told and the screen stays open.
        if (!storeItem(itemStore, changeType)) {
            return;
        }
        MySymptomsActivity c = (MySymptomsActivity) getActivity();

        // A parent item screen is told through hasKey, and the back stack pops to 1 from VIEW,
        // else to 2. Callback or copy modes report the name to callback.onError and pop to 2. An
        // event listener alone gets the toast check and the same VIEW split; otherwise closeScreen
        // runs.
        if (parentListener!=null) {
            parentListener.hasKey(item.uuid);
            MySymptomsApplication.getInstance().requestSync();
            if (mode==EditMode.VIEW) {
                c.popBackStackTo(1);
            } else {
                c.popBackStackTo(2);
            }
        } else if ((callback!=null)||(mode==EditMode.COPY)||(mode==EditMode.COPY_PREVIEW)) {
            if (callback!=null) {
                callback.onError(item.name);
            }
            if (eventListener!=null) {
                showAlreadyAddedToast();
            }
            MySymptomsApplication.getInstance().requestSync();
            c.popBackStackTo(2);
        } else if (eventListener!=null) {
            showAlreadyAddedToast();
            MySymptomsApplication.getInstance().requestSync();
            if (mode==EditMode.VIEW) {
                c.popBackStackTo(1);
            } else {
                c.popBackStackTo(2);
            }
        } else {
            closeScreen();
        }
    }
}
