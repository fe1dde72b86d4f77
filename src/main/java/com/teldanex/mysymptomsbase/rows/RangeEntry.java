/*
 * Mutable range with start and end, a name and two colors.
 */
package com.teldanex.mysymptomsbase.rows;

public class RangeEntry {

    public int start;
    public int end;
    public String name;
    public int backgroundColor;
    public int textColor;

}
