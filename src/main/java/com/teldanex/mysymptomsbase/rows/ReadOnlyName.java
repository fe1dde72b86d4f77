/*
 * Immutable holder for one name string, set by the constructor.
 */
package com.teldanex.mysymptomsbase.rows;

public final class ReadOnlyName {

    public final String name;

    public ReadOnlyName(String name) {
        this.name = name;
    }

}
