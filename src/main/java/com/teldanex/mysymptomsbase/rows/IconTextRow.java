package com.teldanex.mysymptomsbase.rows;

/**
 * List row with a left icon and a text; id carries the record id as text and data the object the
 * row stands for. An icon or right icon of -1 means none; a background colour of -1 keeps the
 * layout's own background.
 */
public class IconTextRow {
    public String id;
    public int iconRes;
    public String text;
    public Object data;
    public boolean highlight;
    public boolean enabled;
    public int backgroundColor;
    /**
     * The constructor takes no right icon, so it stays -1, meaning none, unless set afterwards.
     */
    public int rightIconRes = -1;
    /**
     * False by default; set after construction when wanted.
     */
    public boolean alignRight;

    public IconTextRow(String id, int iconRes, String text, Object data, boolean highlight, boolean enabled, int backgroundColor) {
        this.id = id;
        this.iconRes = iconRes;
        this.text = text;
        this.data = data;
        this.highlight = highlight;
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
    }
}
