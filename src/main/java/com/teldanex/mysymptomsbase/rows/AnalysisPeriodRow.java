package com.teldanex.mysymptomsbase.rows;

/**
 * Seek bar row: a title, the value shown as progress + separator + unit, and the labels at the
 * two ends of the bar.
 */
public class AnalysisPeriodRow {
    public int id;
    public String title;
    public String unit;
    /**
     * Empty by default, so the value reads as progress directly followed by unit: 7 and "days"
     * give "7days".
     */
    public String separator = "";
    public String lowerLabel;
    public String upperLabel;
    public int progress;
    /**
     * Range of the seek bar; progress is expected between min and max.
     */
    public int min;
    public int max;

    public AnalysisPeriodRow(int id, String title, String unit, String lowerLabel, String upperLabel, int progress, int min, int max) {
        this.id = id;
        this.title = title;
        this.unit = unit;
        this.lowerLabel = lowerLabel;
        this.upperLabel = upperLabel;
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
