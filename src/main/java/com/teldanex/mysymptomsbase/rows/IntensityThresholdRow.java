/*
 * Plain data for one threshold seek bar row: the constructor sets every public field except
 * separator, which starts empty and is left for the caller to assign before the value is shown.
 */
package com.teldanex.mysymptomsbase.rows;

/**
 * Seek bar row for an intensity threshold, with a greater-than / less-than toggle pair.
 */
public class IntensityThresholdRow {
    public int id;
    public String title;
    public String unit;
    public String separator = "";
    public String lowerLabel;
    public String upperLabel;
    public int progress;
    public int min;
    public int max;
    /**
     * Which toggle of the pair is on: true for greater-than, false for less-than.
     */
    public boolean greaterThan;

    public IntensityThresholdRow(int id, String title, String unit, String lowerLabel, String upperLabel, int progress, int min, int max, boolean greaterThan) {
        this.id = id;
        this.title = title;
        this.unit = unit;
        this.lowerLabel = lowerLabel;
        this.upperLabel = upperLabel;
        this.progress = progress;
        this.min = min;
        this.max = max;
        this.greaterThan = greaterThan;
    }
}
