/*
 * Dialog listing the cycles returned by the ingested store's getCycles, with a message shown when
 * there are none. Each resume rebinds the two buttons and rebuilds the list as a header row
 * followed by one row per cycle, named after the cycle's first uuid. Picking a row opens a detail
 * dialog holding that cycle's list, with this fragment as its listener.
 */
package app.ui.dialogs;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedStore;
import app.diary.ui.ItemAssociationCallback;
import app.diary.ui.RowListAdapter;
import app.model.IngestedItem;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.NamedPair;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.util.ArrayList;
import java.util.Iterator;

public class LoopIssueFragment extends DialogFragment
    implements ItemAssociationCallback {
  private Button closeButton;
  private Button exitButton;
  private ListView issueList;
  /**
   * One entry per cycle, each itself a list whose first element is an item uuid; null until the
   * first load.
   */
  private ArrayList issues;
  private View messageView;
  private SQLiteDatabase database;

  public LoopIssueFragment() {
    this.issues = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void selectById(int index) {
    Log.i("LoopIssueFragment", "selectById: " + index);

    LoopDetailFragment fragment;
    FragmentTransaction transaction;

    // The detail dialog receives the whole cycle list for the tapped row; tapping row 1 opens the
    // cycle at index 0.
    transaction = this.getFragmentManager().beginTransaction();
    fragment = new LoopDetailFragment();
    // list row 0 is the header, so issues are offset by one
    fragment.setItems((ArrayList) this.issues.get(index - 1));
    fragment.setListener(this);
    fragment.show(transaction, "Issue");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    database = DatabaseUpgrader.database;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout;
    TextView titleTextView;

    layout = inflater.inflate(R.layout.dialog_loopissue, container, false);
    this.getDialog().setTitle("Issue");
    Window window = this.getDialog().getWindow();
    window.requestFeature(1);
    this.issueList = (ListView) layout.findViewById(R.id.itemListView);
    this.messageView = layout.findViewById(R.id.messageView);
    this.exitButton = (Button) layout.findViewById(R.id.exitButton);
    this.closeButton = (Button) layout.findViewById(R.id.closeButton);
    titleTextView = (TextView) layout.findViewById(R.id.tb_title);
    titleTextView.setText("Sync Issue");
    return layout;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing the menu removes any options items while this fragment is active.
    menu.clear();
  }

  @Override
  public void selectByName(String itemId) {
    Log.i("LoopIssueFragment", "onClick: " + itemId);
  }

  @Override
  public void onResume() {
    super.onResume();
    // getDialog can return null when the fragment is not shown as a dialog, so the sizing is
    // guarded.
    Dialog dialog = this.getDialog();
    if (dialog != null) {
      // The dialog is full width and fits its content in height.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // The exit button closes through the association close listener, while the close button
    // requests a sync before dismissing.
    this.exitButton.setOnClickListener(new ItemAssocCloseListener(this));
    this.closeButton.setOnClickListener(new LoopIssueExitListener(this));
    // Runs on each resume, so the list is rebuilt every time the dialog comes back.
    this.loadIssues();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  public void loadIssues() {
    IngestedStore ingestedStore;
    TextView view;

    ArrayList rows = new ArrayList();

    int[] rowIds;

    // A fresh store is built for each load over the shared database.
    ingestedStore =
        new IngestedStore(database, SessionManager.createSessionStore());
    // The cycle check runs first, then the cycles are read; the result may be null.
    ingestedStore.isAcyclic();
    this.issues = ingestedStore.getCycles();
    new IconResolver(database);
    rows.add(new ConstantText("PROBLEM ITEMS (may be related)"));
    if (this.issues != null) {
      Iterator iterator = this.issues.iterator();
      while (iterator.hasNext()) {
        String uuid;
        ArrayList issue;

        issue = (ArrayList) iterator.next();
        // Only the first uuid of each cycle names its row.
        uuid = (String) issue.get(0);
        // Cycles whose first uuid is null get no row.
        if (uuid != null) {
          IngestedItem ingestedItem;

          ingestedItem = ingestedStore.findByUuid(uuid);
          // Each row shows the item name with a FIX label and is keyed by its uuid, with -1 and
          // null as the other arguments.
          rows.add(new NamedPair(ingestedItem.uuid, -1, ingestedItem.name, null,
              "FIX"));
        }
      }
    }
    // empty footer as bottom spacing
    view = new TextView(this.getActivity());
    // 15 dp converted to pixels; at density 2.0 the spacer is 30 pixels tall.
    view.setHeight(
        (int) (15.0f * this.getResources().getDisplayMetrics().density));
    view.setOnClickListener(null);
    // The footer is added on the first load only, so repeated loads keep a single one.
    if (this.issueList.getFooterViewsCount() == 0) {
      this.issueList.addFooterView(view);
    }
    rowIds = new int[] { 3 };
    // A new adapter is made on every load over the freshly built rows, with this fragment
    // receiving the row callbacks.
    RowListAdapter adapter =
        new RowListAdapter(this.getActivity(), this, rows, rowIds);
    this.issueList.setAdapter(adapter);
    // The "no issues" message shows when the list is null or empty.
    if (this.issues == null || this.issues.size() <= 0) {
      this.messageView.setVisibility(View.VISIBLE);
    } else {
      this.messageView.setVisibility(View.GONE);
    }
  }
}
