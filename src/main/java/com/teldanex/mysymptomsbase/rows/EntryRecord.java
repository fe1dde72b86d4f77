package com.teldanex.mysymptomsbase.rows;

/**
 * Plain mutable record with no constructor, so all fields start at their defaults.
 */
public final class EntryRecord {

    public String name;
    public String label;
    public int number;
    public int level;
    public boolean enabled;

}
