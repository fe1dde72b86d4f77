package com.teldanex.mysymptomsbase.rows;

/**
 * Row with a label, a time and a date field; the label (Start, Duration, End) tells which pickers
 * the fields open. anchored marks the field being edited.
 */
public class MaterialTimeDateRow {
    public int icon;
    public String label;
    /**
     * Time and date are held as text ready to show.
     */
    public String time;
    public String date;
    public int color;
    /**
     * Marks this row's field as the one being edited.
     */
    public boolean anchored;

    public MaterialTimeDateRow(int icon, String label, String time, String date, int color, boolean anchored) {
        this.icon = icon;
        this.label = label;
        this.time = time;
        this.date = date;
        this.color = color;
        this.anchored = anchored;
    }
}
