/*
 * Mutable holder of a name, an integer id and description text.
 */
package com.teldanex.mysymptomsbase.rows;

public class IdentifiedEntry {
    public String name;
    public int id;
    public String description;
}
