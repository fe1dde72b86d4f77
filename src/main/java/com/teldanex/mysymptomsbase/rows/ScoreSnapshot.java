/*
 * Same shape as ScoreRecord: order, name, min and max, all set by the constructor and mutable.
 */
package com.teldanex.mysymptomsbase.rows;

public class ScoreSnapshot {
    public String name;
    public int order;
    public int min;
    public int max;

    public ScoreSnapshot(int order, String name, int min, int max) {
        this.order = order;
        this.name = name;
        this.min = min;
        this.max = max;
    }
}
