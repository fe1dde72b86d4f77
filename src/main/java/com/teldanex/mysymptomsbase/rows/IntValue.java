/*
 * Mutable int holder; the constructor's long argument is not stored.
 */
package com.teldanex.mysymptomsbase.rows;

public class IntValue {
    public int value;

    public IntValue(long id, int value) {
        this.value = value;
    }
}
