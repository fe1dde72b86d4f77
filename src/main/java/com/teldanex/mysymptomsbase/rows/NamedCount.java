/*
 * Mutable name and count pair; index starts at 0, and id takes Java's default 0.
 */
package com.teldanex.mysymptomsbase.rows;

public class NamedCount {
    public String name;
    public int count;
    public int index = 0;
    public int id;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
