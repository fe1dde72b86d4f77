/*
 * Mutable display row; iconRes defaults to -1, and other fields to Java's zero, false or null.
 */
package com.teldanex.mysymptomsbase.rows;

public final class ItemRecord {

    public String name;
    public String label;
    public int number;
    public int level;
    public boolean enabled;
    public String id;
    public String text;
    public int iconRes = -1;
    public boolean checked;
    public int backgroundColor;

}
