package com.teldanex.mysymptomsbase.rows;

/**
 * Intensity row of a symptom: the name, the intensity on the seek bar and the labels at its two
 * ends.
 */
public class SymptomRow {
    /**
     * A long, unlike the int ids of the other rows.
     */
    public long id;
    public String name;
    /**
     * Position of the seek bar, between the labels at its ends.
     */
    public int intensity;
    public String leftLabel;
    public String rightLabel;

    public SymptomRow(long id, String name, int intensity, String leftLabel, String rightLabel) {
        this.id = id;
        this.name = name;
        this.intensity = intensity;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }
}
