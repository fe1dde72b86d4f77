/*
 * Mutable string pair built from the constructor's first and third arguments only.
 */
package com.teldanex.mysymptomsbase.rows;

public final class NamedPair {

    public String first;
    public String second;

    public NamedPair(String a, int id, String b, Object object, String note) {
        this.first = a;
        this.second = b;
    }

}
