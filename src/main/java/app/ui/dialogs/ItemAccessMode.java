/*
 * Two access modes for an item screen, with no data or behavior.
 */
package app.ui.dialogs;

public enum ItemAccessMode {
    CREATE, VIEW
}
