/*
 * Mutable pair of a name and an enabled flag.
 */
package com.teldanex.mysymptomsbase.rows;

public final class FlaggedName {

    public String name;
    public boolean enabled;

}
