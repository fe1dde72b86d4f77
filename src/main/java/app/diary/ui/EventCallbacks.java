package app.diary.ui;

/**
 * Callbacks that row listeners use to report selections and edits.
 */
public interface EventCallbacks {
    void selectIndex(int i);
    void triggerAction(DialogAction dialogAction);
    void selectValue(String value);
    void updateField(String fieldName, String value);
    boolean hasValue(String value);
    void selectBrand(String brandName);
    boolean isDuplicate(String name);

    /**
     * Done pressed on the keyboard of a row's text field; screens that act on it override this.
     */
    default void onEnterPressed() {
    }
}
