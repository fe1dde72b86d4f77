/*
 * Mutable detail row holding a position, a LabelStyle and four strings.
 */
package com.teldanex.mysymptomsbase.rows;

public final class SymptomDetail {

    public int position;
    public LabelStyle style;
    public String title;
    public String subtitle;
    public String note;
    public String iconName;
}
