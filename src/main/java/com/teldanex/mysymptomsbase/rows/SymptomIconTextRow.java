package com.teldanex.mysymptomsbase.rows;

/**
 * Icon and text row of the symptom list, drawn with its own layout; an icon or right icon of -1
 * means none.
 */
public class SymptomIconTextRow {
    public String id;
    public int icon;
    public String text;
    public Object data;
    public boolean highlight;
    public boolean enabled;
    /**
     * Kept as given with the row.
     */
    public int extraValue;
    /**
     * The constructor takes no right icon, so it stays -1, meaning none, unless set afterwards.
     */
    public int rightIcon = -1;

    public SymptomIconTextRow(String id, int icon, String text, Object data, boolean highlight, boolean enabled, int extraValue) {
        this.id = id;
        this.icon = icon;
        this.text = text;
        this.data = data;
        this.highlight = highlight;
        this.enabled = enabled;
        this.extraValue = extraValue;
    }
}
