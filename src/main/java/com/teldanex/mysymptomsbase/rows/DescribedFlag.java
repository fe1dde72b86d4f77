/*
 * Mutable row of name, label and enabled flag; of the constructor's seven arguments, only those
 * three are stored.
 */
package com.teldanex.mysymptomsbase.rows;

public final class DescribedFlag {

    public String name;
    public String label;
    public boolean enabled;

    public DescribedFlag(String name, int count, String label, Object object, boolean b, boolean enabled, int i) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
    }
}
