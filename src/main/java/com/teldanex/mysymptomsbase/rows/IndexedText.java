/*
 * Immutable pair of integer id and text; the third constructor argument is not stored.
 */
package com.teldanex.mysymptomsbase.rows;

public class IndexedText {

    public final int id;
    public final String text;

    public IndexedText(int id, String text, Object object) {
        this.id = id;
        this.text = text;
    }

}
