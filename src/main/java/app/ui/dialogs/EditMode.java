/*
 * Editor modes; the constants carry no data or behavior of their own.
 */
package app.ui.dialogs;

public enum EditMode {
    CREATE, VIEW, COPY, PREVIEW, COPY_PREVIEW
}
