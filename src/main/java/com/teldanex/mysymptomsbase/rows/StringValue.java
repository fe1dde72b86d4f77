/*
 * Mutable holder for one text string, set by the constructor.
 */
package com.teldanex.mysymptomsbase.rows;

public class StringValue {
    public String text;

    public StringValue(String text) {
        this.text = text;
    }
}
