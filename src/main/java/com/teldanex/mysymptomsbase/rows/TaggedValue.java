/*
 * Mutable holder that keeps only the third constructor argument, as value.
 */
package com.teldanex.mysymptomsbase.rows;

public final class TaggedValue {

    public String value;

    public TaggedValue(String label, String description, String value) {
        this.value = value;
    }
}
