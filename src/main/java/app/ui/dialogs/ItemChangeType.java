/*
 * Kinds of change an item edit can make; the constants hold no data.
 */
package app.ui.dialogs;

public enum ItemChangeType {
    NO_CHANGE, NEW_ITEM, ONLY_BARCODE_ADDED, OTHER_CHANGES
}
