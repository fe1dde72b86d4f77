package com.teldanex.mysymptomsbase.rows;

import android.widget.CompoundButton;

/**
 * Research study row: the study name, its link as HTML and the opt-in switch, whose view id is id.
 */
public class ResearchStudyRow {
    public String name;
    /**
     * The study's link, kept as HTML markup.
     */
    public String html;
    public boolean checked;
    public CompoundButton.OnCheckedChangeListener listener;
    /**
     * Used as the switch's view id, so a shared listener can tell the studies apart.
     */
    public int id;

    public ResearchStudyRow(String name, String html, boolean checked, CompoundButton.OnCheckedChangeListener listener, int id) {
        this.name = name;
        this.html = html;
        this.checked = checked;
        this.listener = listener;
        this.id = id;
    }
}
