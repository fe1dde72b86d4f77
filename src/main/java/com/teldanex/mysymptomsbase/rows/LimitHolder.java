/*
 * Mutable int limit that is 20 unless the int constructor sets it.
 */
package com.teldanex.mysymptomsbase.rows;

public class LimitHolder {
    public int limit = 20;

    public LimitHolder() {

    }

    public LimitHolder(int count) {
        this.limit = count;
    }
}
