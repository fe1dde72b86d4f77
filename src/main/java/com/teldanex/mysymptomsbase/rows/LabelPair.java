/*
 * Immutable pair of strings: first comes from a, second from b.
 */
package com.teldanex.mysymptomsbase.rows;

public class LabelPair {

    public final String first;
    public final String second;

    public LabelPair(String a, String b) {
        this.second = b;
        this.first = a;
    }

}
