package com.teldanex.mysymptomsbase.rows;

/**
 * Editable text row with a delete button; item is the record the row edits and id its id as text.
 */
public class EditTextWithDeleteRow {
    public int icon;
    public String text;
    public Object item;
    /**
     * The record's id kept as text, not a number.
     */
    public String id;
    /**
     * The row's place in its list.
     */
    public int position;

    public EditTextWithDeleteRow(int icon, String text, Object item, String id, int position) {
        this.icon = icon;
        this.text = text;
        this.item = item;
        this.id = id;
        this.position = position;
    }
}
