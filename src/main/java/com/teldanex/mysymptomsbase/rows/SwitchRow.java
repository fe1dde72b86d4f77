package com.teldanex.mysymptomsbase.rows;

import android.widget.CompoundButton;

/**
 * Text row with a switch; the switch takes switchId as its view id so one listener can serve
 * several rows.
 */
public class SwitchRow {
    public String label;
    public boolean checked;
    public CompoundButton.OnCheckedChangeListener listener;
    /**
     * Set as the switch's view id; the shared listener tells rows apart by it.
     */
    public int switchId;

    public SwitchRow(String label, boolean checked, CompoundButton.OnCheckedChangeListener listener, int switchId) {
        this.label = label;
        this.checked = checked;
        this.listener = listener;
        this.switchId = switchId;
    }
}
