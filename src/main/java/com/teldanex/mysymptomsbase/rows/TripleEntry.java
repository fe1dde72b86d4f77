/*
 * Mutable row of name, label, note and count; the constructor's third argument becomes note, count
 * starts at 0 and icon at -1.
 */
package com.teldanex.mysymptomsbase.rows;

public final class TripleEntry {

    public String name;
    public String label;
    public String note;
    public int count;
    public int icon = -1;

    public TripleEntry(String entity1, String entity2, String label, Object object, boolean b, int i) {
        this.name = entity1;
        this.label = entity2;
        this.note = label;
        this.count = 0;
    }

}
