/*
 * Callback through which a selection screen reports each item added or removed.
 */
package app.ui.dialogs;

import app.model.IngestedItem;

public interface ItemSelectionListener {
    public void onItemAdded(IngestedItem item);

    public void onItemRemoved(IngestedItem item);
}
