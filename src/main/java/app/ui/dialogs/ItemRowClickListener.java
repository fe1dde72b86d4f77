/*
 * Reacts to clicks on controls inside a duplicate row: unless the control is the info button, it
 * reads the id and uuid text from the control's parent row.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

class ItemRowClickListener implements View.OnClickListener {
  ItemRowClickListener(DuplicateItemsFragment duplicateItemsFragment) {
  }

  @Override
  public void onClick(View view) {
    View row;
    String itemId, itemUuid;

    if (view.getId() != R.id.infoButton) {
      row = (View) view.getParent();
      itemId = (String) ((TextView) row.findViewById(R.id.id)).getText();
      itemUuid = (String) ((TextView) row.findViewById(R.id.uuid)).getText();
    }
  }
}
