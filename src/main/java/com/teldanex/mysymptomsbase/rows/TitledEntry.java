/*
 * Mutable title, number and note; the id and Object arguments are not stored.
 */
package com.teldanex.mysymptomsbase.rows;

public class TitledEntry {
    public String title;
    public int number;

    public String note;

    public TitledEntry(int id, int number, String title, Object object, String note) {
        this.number = number;
        this.title = title;
        this.note = note;
    }
}
