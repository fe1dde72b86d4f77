/*
 * Shows one ingested item alongside other items stored under the same name, and merges the chosen
 * ones into it. On each resume the list is rebuilt from a fixed header cursor and a query cursor
 * joined end to end. Row taps toggle selection in the adapter, and the footer button runs the
 * replace step. Replacing moves detail rows and child links onto the kept uuid, then deletes each
 * chosen duplicate and its favourites. The kept item's uuid and the search name must be set
 * through newInstance before the view loads.
 */
package app.ui.dialogs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedStore;
import app.diary.ScreenFragment;
import app.diary.ui.ItemCursorAdapter;
import app.model.IngestedItem;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.util.HashSet;

public class DuplicateItemsFragment extends ScreenFragment {
  private View rootView;
  private ListView listView;
  /**
   * Package-visible so the row click listener can toggle selections and redraw through it.
   */
  ItemCursorAdapter adapter;
  private Cursor mergedCursor = null;
  /**
   * Holds the latest query result; it is closed before a new query replaces it.
   */
  private Cursor duplicateCursor = null;
  private View.OnClickListener rowClickListener = new ItemRowClickListener(this);
  private SQLiteDatabase database;
  private IngestedStore repository;
  private String ingestedUuid;
  private String searchName;
  private Button replaceButton;

  /**
   * The uuid names the item to keep and the name selects its duplicates; both sit in fields read
   * by each reload.
   */
  public static final DuplicateItemsFragment newInstance(String zIngestedUuid, String zSearchName) {
    DuplicateItemsFragment fragment = new DuplicateItemsFragment();
    fragment.ingestedUuid = zIngestedUuid;
    fragment.searchName = zSearchName;
    return fragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing the menu leaves this screen with no action-bar items.
    menu.clear();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.screen_duplicates, container, false);
    trackScreen("DuplicateItemsFragment");

    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Duplicates");
    listView = (ListView) rootView.findViewById(R.id.sc_list);
    listView.setOnItemClickListener(new DuplicateItemClickListener(this));
    // The footer button is 15 dp tall; on a screen with density 3.0 that is 45 pixels.
    int px = (int) (15 * getResources().getDisplayMetrics().density);
    replaceButton = new Button(getActivity());
    replaceButton.setText("REPLACE ITEMS");
    replaceButton.setHeight(px);
    replaceButton.setTextColor(Color.WHITE);
    replaceButton.setBackgroundColor(getActivity().getResources().getColor(R.color.button_grey));
    replaceButton.setOnClickListener(new ReplaceItemsClickListener(this));
    // As a footer, the button sits below every list row and is not one of the adapter's cursor
    // rows.
    listView.addFooterView(replaceButton);
    return rootView;
  }

  /**
   * Builds the merged cursor of two header rows around the kept item, followed by every other item
   * with the same name, and binds it to the list.
   */
  private void loadDuplicates(String zIngestedUuid, String zSearchName) {
    java.lang.String sql;
    int[] rowIds;
    java.lang.String[] columns;
    MatrixCursor matrixCursor;
    MatrixCursor tempCursor;

    sql =
        "SELECT "
            + "ingested._id, "
            + "ingested.uuid, "
            + "ingested.name, "
            + "ingested.brand, "
            + "ingested.baseitem, "
            + "ingested.ingredientnames, "
            + "ingested.ingredientcount, "
            + "ingested.usage, "
            + "ingested.accuracyscore, "
            + "ingested.isitem FROM ingested "
            + "WHERE name = ? "
            + "AND ingested.uuid != ?";
    if (duplicateCursor != null) {
      duplicateCursor.close();
    }
    // An empty search name skips the query, so no duplicates are fetched.
    if (zSearchName.length() > 0) {
      duplicateCursor = database.rawQuery(sql,
          new java.lang.String[] { zSearchName, String.valueOf(zIngestedUuid) });
    }
    columns = new java.lang.String[] {
        "_id",
        "uuid",
        "name",
        "brand",
        "baseitem",
        "ingredientnames",
        "ingredientcount",
        "usage",
        "isitem" };
    matrixCursor = new MatrixCursor(columns);
    // Header rows carry -10 in both the id and uuid columns, with empty text and zeros elsewhere.
    matrixCursor.addRow(new Object[] {
        Integer.valueOf((int) -10L),
        Integer.valueOf((int) -10L),
        "ITEM TO KEEP",
        "",
        "",
        "",
        Integer.valueOf(0),
        Integer.valueOf(0),
        Integer.valueOf(0) });
    // The kept item is read from the store, so it must exist under that uuid whenever the screen
    // resumes.
    IngestedItem ingestedItem = repository.findByUuid(zIngestedUuid);
    matrixCursor.addRow(new Object[] {
        ingestedItem.id,
        ingestedItem.uuid,
        ingestedItem.name,
        ingestedItem.brand,
        ingestedItem.baseItemId,
        ingestedItem.ingredientNames,
        Integer.valueOf(ingestedItem.ingredientCount),
        Integer.valueOf(ingestedItem.usage),
        Boolean.valueOf(ingestedItem.notRecipe) });
    matrixCursor.addRow(new Object[] {
        Integer.valueOf((int) -10L),
        Integer.valueOf((int) -10L),
        "ITEMS TO REPLACE",
        "",
        "",
        "",
        Integer.valueOf(0),
        Integer.valueOf(0),
        Integer.valueOf(0) });
    tempCursor = matrixCursor;
    // Rows come out in this order; with two matches the list shows the keep header at 0, the kept
    // item at 1, the replace header at 2, the matches at 3 and 4, then the button footer.
    mergedCursor = new MergeCursor(new Cursor[] {
        tempCursor,
        duplicateCursor
    });
    columns = new java.lang.String[] {
        "_id",
        "uuid",
        "name",
        "brand",
        "baseitem",
        "ingredientnames",
        "ingredientcount",
        "usage",
        "isitem" };
    // Column names and view ids pair up by position, so usage is shown in the votes view; both
    // arrays must keep the same order and length.
    rowIds = new int[] {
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
    // The adapter is made only once; later reloads hand it the new cursor.
    if (adapter == null) {
      adapter =
          new ItemCursorAdapter(database, getActivity(), rowClickListener, R.layout.row_item,
              mergedCursor, columns, rowIds, false);
    } else {
      adapter.changeCursor(mergedCursor);
    }
    listView.setAdapter(adapter);
  }

  /**
   * For each selected uuid other than the kept one, repoints references to the kept item and
   * deletes the duplicate, using one transaction per uuid.
   */
  final void replaceDuplicates() {
    java.lang.String updateDetailSql;
    java.lang.String deleteFavouriteSql;
    java.lang.String updateJournalSql;
    java.lang.String deleteItemSql;

    // The selected set holds the uuid text read from tapped rows.
    for (String uuidToDelete : (HashSet<String>) adapter.getSelectedIds()) {
      if (uuidToDelete.equals(ingestedUuid)) {
        continue;
      }
      updateDetailSql =
          "UPDATE ingesteddetail SET ingesteduuid=? "
              + "WHERE ingesteduuid=?";
      updateJournalSql =
          "UPDATE ingestedtoingested SET ingestedchilduuid=? "
              + "WHERE ingestedchilduuid=?";
      deleteFavouriteSql =
          "DELETE FROM favourites WHERE ingesteduuid=?";
      deleteItemSql =
          "DELETE FROM ingested WHERE uuid=?";
      database.beginTransaction();
      try {
        // References are moved before the row is deleted, so details and child links end up on the
        // kept item instead of naming a removed uuid.
        database.execSQL(updateDetailSql, new Object[] { ingestedUuid, uuidToDelete });
        database.execSQL(updateJournalSql, new Object[] { ingestedUuid, uuidToDelete });
        database.execSQL(deleteFavouriteSql, new Object[] { uuidToDelete });
        database.execSQL(deleteItemSql, new Object[] { uuidToDelete });
        database.setTransactionSuccessful();
      } finally {
        // Without setTransactionSuccessful, as when a statement throws, ending the transaction
        // rolls back this uuid's four statements; uuids already processed stay merged.
        database.endTransaction();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Uses the database instance shared through DatabaseUpgrader; the store wraps it with a new
    // session store.
    database = DatabaseUpgrader.database;
    repository =
        new IngestedStore(database, SessionManager.createSessionStore());
  }

  private void reloadDuplicates() {
    this.loadDuplicates(ingestedUuid, searchName);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloading on each resume rebuilds the list from the current database state.
    reloadDuplicates();
  }
}
