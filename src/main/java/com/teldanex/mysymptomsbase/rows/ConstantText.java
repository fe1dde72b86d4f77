/*
 * Immutable holder for one name string, set once by the constructor.
 */
package com.teldanex.mysymptomsbase.rows;

public final class ConstantText {

    public final String name;

    public ConstantText(String name) {
        this.name = name;
    }

}
