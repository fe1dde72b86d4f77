/*
 * Mutable name, label and enabled flag from the constructor, with an index starting at 0.
 */
package com.teldanex.mysymptomsbase.rows;

public class TaggedToggle {
    public String name;
    public String label;
    public boolean enabled;
    public int index = 0;

    public TaggedToggle(String name, String label, boolean enabled) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
    }
}
