/*
 * Immutable pair of strings, set from str1 and str2 in that order.
 */
package com.teldanex.mysymptomsbase.rows;

public class StringPair {

    public final String first;
    public final String second;

    public StringPair(String str1, String str2) {
        this.first = str1;
        this.second = str2;
    }

}
