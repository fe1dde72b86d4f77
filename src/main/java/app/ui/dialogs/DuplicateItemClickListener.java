/*
 * Toggles selection of a tapped duplicate-list row, keyed by the uuid text shown in that row, then
 * redraws the list so the change shows.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

class DuplicateItemClickListener implements AdapterView.OnItemClickListener {
  final DuplicateItemsFragment owner;

  DuplicateItemClickListener(DuplicateItemsFragment duplicateItemsFragment) {
    this.owner = duplicateItemsFragment;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    String itemId, itemUuid;

    itemId = (String) ((TextView) view.findViewById(R.id.id)).getText();
    itemUuid = (String) ((TextView) view.findViewById(R.id.uuid)).getText();
    // Selecting the kept item has no effect on a replace, since the replace step skips its uuid.
    owner.adapter.toggleSelection(itemUuid);
    owner.adapter.notifyDataSetChanged();
  }
}
