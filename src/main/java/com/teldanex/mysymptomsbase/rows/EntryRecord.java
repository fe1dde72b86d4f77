/*
 * Mutable display row; iconRes and actionIcon default to -1, and other fields to Java's zero,
 * false or null.
 */
package com.teldanex.mysymptomsbase.rows;

public final class EntryRecord {

    public String name;
    public String label;
    public int number;
    public int level;
    public boolean enabled;
    public String id;
    public String text;
    public int iconRes = -1;
    public int actionIcon = -1;
    public boolean highlight;
    public int backgroundColor;

}
