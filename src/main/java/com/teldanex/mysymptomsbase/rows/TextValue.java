/*
 * Mutable holder for one text string, set by the constructor.
 */
package com.teldanex.mysymptomsbase.rows;

public class TextValue {
    public String text;

    public TextValue(String text) {
        this.text = text;
    }
}
