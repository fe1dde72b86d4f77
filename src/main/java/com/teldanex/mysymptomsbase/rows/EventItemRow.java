package com.teldanex.mysymptomsbase.rows;

/**
 * Item row of an event: icon, name, quantity with its unit (a null unit means no quantity set)
 * and the item's uuid, which its delete and quantity buttons report.
 */
public class EventItemRow {
    public int id;
    public int icon;
    /**
     * Has meaning only when unit is not null; a null unit means no quantity is set.
     */
    public float quantity;
    public String unit;
    public String text;
    public Object item;
    /**
     * Reported by the row's delete and quantity buttons.
     */
    public String uuid;

    public EventItemRow(int id, int icon, float quantity, String unit, String text, Object item, String uuid) {
        this.id = id;
        this.icon = icon;
        this.quantity = quantity;
        this.unit = unit;
        this.text = text;
        this.item = item;
        this.uuid = uuid;
    }
}
