/*
 * Mutable record of name, label, number and enabled flag, all public.
 */
package com.teldanex.mysymptomsbase.rows;

public final class FlaggedRecord {

    public String name;
    public String label;
    public int number;
    public boolean enabled;

}
