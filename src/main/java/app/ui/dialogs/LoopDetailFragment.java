/*
 * Dialog that lists a chain of ingested items, given as uuids through setItems, and lets the user
 * remove the link between two neighbours. loadAssociations turns the uuids into rows: the first
 * found item gets a plain row, and each later one gets a relation row, 'contains' or 'is a kind
 * of' when it is the previous item's base item, plus its own row. A tap goes to selectById, which
 * maps the row to an item index and asks for confirmation; on Yes, deleteAssociation clears the
 * base item or deletes the link, recounts the parent's ingredients, saves it, has the listener
 * reload its issues and dismisses.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.diary.ui.ItemAssociationCallback;
import app.diary.ui.RowListAdapter;
import app.export.ItemStore;
import app.model.IngestedItem;
import app.model.IngredientLink;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.DescribedFlag;
import com.teldanex.mysymptomsbase.rows.TaggedValue;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;
import java.util.Iterator;

// Loop Item Association screen
public class LoopDetailFragment extends androidx.fragment.app.DialogFragment implements ItemAssociationCallback {
    
    private Button exitButton;
    
    private ListView listView;
    
    /**
     * Taken from the shared DatabaseUpgrader handle in onCreate and used by every store built in
     * this class.
     */
    private SQLiteDatabase database;
    
    /**
     * Uuids in chain order; each entry is related to the one before it, and deleteAssociation
     * reads neighbouring pairs from it by index.
     */
    private ArrayList items = null;
    
    /**
     * Receives loadIssues() after a deletion, so it must be set through setListener before then.
     */
    private LoopIssueFragment listener = null;
    
    // ------------------------------------------------------------------------------------------//
    // CALLBACKS
    // ------------------------------------------------------------------------------------------//
    
    @Override
    public void selectByName(String itemId) {
        Log.i("LoopDetailFragment", "onClick: " + itemId);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared so this dialog
        // shows no menu items.
        setHasOptionsMenu(true);
        
        database = DatabaseUpgrader.database;
    }
    
    @Override
    public void setArguments(Bundle savedBundle) {
        super.setArguments(savedBundle);
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }
    
    // ------------------------------------------------------------------------------------------//
    // VIEWS
    // ------------------------------------------------------------------------------------------//
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loopdetail, container, false);
        
        getDialog().setTitle("Issue");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        listView = (ListView) view.findViewById(R.id.assocListView);
        exitButton = (Button) view.findViewById(R.id.exitButton);
        
        TextView tv = (TextView) view.findViewById(R.id.tb_title);
        tv.setText("Item Associations");
        
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The listener and rows are set on every start, so the list is rebuilt from items each
        // time the dialog becomes visible.
        exitButton.setOnClickListener(new LoopDetailCloseListener(this));
        
        loadAssociations();
    }
    
    /**
     * Requires index >= 2: items[index - 2] is the parent and items[index - 1] the selected child,
     * e.g. index 3 pairs items[1] with items[2].
     */
    void deleteAssociation(int index) {
        IngestedStore itemStore = new IngestedStore(database, SessionManager.createSessionStore());
        String parentUuid = (String) items.get(index - 2);
        IngestedItem parentItem = itemStore.findByUuid(parentUuid);
        String selectedUuid = (String) items.get(index - 1);
        
        // Matches loadAssociations: a child equal to the parent's baseItemId, in any letter case,
        // is an 'is a kind of' relation, removed by clearing the field, not by deleting a link.
        if (parentItem.baseItemId != null && selectedUuid.equalsIgnoreCase(parentItem.baseItemId)) {
            parentItem.baseItemId = null;
            itemStore.saveInTransaction(parentItem);
        } else {
            IngestedLinkDao linkDao = new IngestedLinkDao(database, SessionManager.createSessionStore());
            linkDao.deleteLinkPairInTransaction(parentUuid, selectedUuid);
            
            String where = "ingestedparentuuid= '" + parentUuid + "'";
            ArrayList<IngredientLink> links = linkDao.findLinks(where);
            // When findLinks returns null the count and names keep their old values, but the
            // parent is still saved below.
            if (links != null) {
                // The count covers two levels: the parent's remaining direct links plus each
                // child's own links, e.g. 3 remaining links whose children have 2, 0 and 1 links
                // give 3 + 3 = 6.
                int itemCount = links.size();
                int secondLevelCount = 0;
                for (IngredientLink link: links) {
                    IngestedItem subItem = itemStore.findByUuid(link.childUuid);
                    
                    String where2 = "ingestedparentuuid ='" + link.childUuid + "'";
                    ArrayList<IngredientLink> children = linkDao.findLinks(where2);
                    secondLevelCount += children.size();
                }
                itemCount += secondLevelCount;
                parentItem.ingredientCount = itemCount;
                
                ItemStore store = new ItemStore(database, SessionManager.createSessionStore());
                store.buildIngredientNames(parentItem, links);
            }
            
            itemStore.saveInTransaction(parentItem);
        }
        
        // The parent issue list is reloaded before this dialog closes, so it shows the change.
        listener.loadIssues();
        dismiss();
    }
    
    private void loadAssociations() {
        // Gets one row for the first found item, then a relation row followed by an item row for
        // each later found item.
        ArrayList rowModel = new ArrayList();
        IconResolver itemNameLoader = new IconResolver(database);
        
        IngestedStore ingestedStore = new IngestedStore(database, SessionManager.createSessionStore());
        IngestedItem previous = null, current = null;
        boolean isParentItem = true;
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            String uuid = (String) iter.next();
            if (current != null) {
                previous = current;
            }
            current = ingestedStore.findByUuid(uuid);
            // Unknown uuids are skipped and do not shift previous, so a relation is judged
            // against the last found item.
            if (current != null) {
                if (isParentItem == false) {
                    String relation = "contains";
                    if (previous.baseItemId != null && current.uuid.equalsIgnoreCase(previous.baseItemId)) {
                        relation = "is a kind of";
                    }
                    TaggedValue val = new TaggedValue(uuid, current.name, relation);
                    rowModel.add(val);
                    
                    DescribedFlag row = new DescribedFlag("-1", -1, current.name, null, false, true, -1);
                    rowModel.add(row);
                } else {
                    DescribedFlag row = new DescribedFlag("-1", -1, current.name, null, false, false, -1);
                    rowModel.add(row);
                }
                isParentItem = false;
            }
        }
        
        TextView tv = new TextView(getActivity());
        // Footer spacer of 15 dp converted to pixels, e.g. 30 px at density 2.0.
        tv.setHeight((int) (15 * getResources().getDisplayMetrics().density));
        tv.setOnClickListener(null);
        // Added on the first start only, so a restart does not stack another footer.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(tv);
        }
        
        // associations list
        int[] viewTypes = new int[1];
        viewTypes[0] = 2;
        // A new adapter replaces the previous one on each start, with this fragment passed as its
        // ItemAssociationCallback.
        RowListAdapter itemList = new RowListAdapter(getActivity(), this, rowModel, viewTypes);
        listView.setAdapter(itemList);
    }
    
    @Override
    public void selectById(int index) {
        // Integer division folds two row positions onto one item index: 2 and 3 both give 2, 4 and
        // 5 give 3; deleteAssociation then subtracts 2 and 1 from it.
        index = (index + 2) / 2;
        Log.i("LoopDetailFragment", "item index = " + index);
        
        showDeleteAssociationDialog(index);
    }
    
    // ------------------------------------------------------------------------------------------//
    // METHODS
    // ------------------------------------------------------------------------------------------//
    
    private void showDeleteAssociationDialog(final int index) {
        // Non-cancelable, so a choice is required: Yes deletes the association at index, No only
        // cancels the prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove Item Association");
        builder.setMessage("Are you sure you want to remove this item association?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DeleteAssociationYesListener(this, index))
                .setNegativeButton("No", new DeleteAssociationNoListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    // ------------------------------------------------------------------------------------------//
    // SETTERS
    // ------------------------------------------------------------------------------------------//
    
    public void setItems(ArrayList list) {
        // Stored by reference; must be set before onStart runs loadAssociations.
        items = list;
    }
    
    public void setListener(LoopIssueFragment instance) {
        listener = instance;
    }
}
