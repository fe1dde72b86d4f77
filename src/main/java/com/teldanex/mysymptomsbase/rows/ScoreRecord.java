/*
 * Mutable record of order, name, min and max, set by the constructor in that argument order.
 */
package com.teldanex.mysymptomsbase.rows;

public class ScoreRecord {

    public int order;
    public String name;
    public int min;
    public int max;

    public ScoreRecord(int order, String name, int min, int max) {
        this.order = order;
        this.name = name;
        this.min = min;
        this.max = max;
    }
}
