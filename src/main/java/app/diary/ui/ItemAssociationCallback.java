/*
 * Callback that selects an item either by numeric id or by name.
 */
package app.diary.ui;

public interface ItemAssociationCallback
{
    void selectById(int id);
    void selectByName(String name);
}
