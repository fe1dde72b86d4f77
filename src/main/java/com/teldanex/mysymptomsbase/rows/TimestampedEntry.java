/*
 * Entry ordered by ascending timestamp, so sorting a list of them puts the earliest first.
 */
package com.teldanex.mysymptomsbase.rows;

public class TimestampedEntry implements Comparable {
    public String title;
    public String subtitle;
    public long timestamp;
    public String note;
    public int rank;

    public TimestampedEntry(int id, int rank, long timestamp, String title, String subtitle, Object object, String note) {
        this.rank = rank;
        this.timestamp = timestamp;
        this.title = title;
        this.subtitle = subtitle;
        this.note = note;
    }

    /**
     * Gives -1 when this timestamp is earlier, 0 when equal, and 1 otherwise; for example, 100
     * against 200 gives -1.
     */
    public int compareTimestamp(TimestampedEntry entry) {
        int gt = (timestamp < entry.timestamp ? -1 : 1);
        return (timestamp == entry.timestamp ? 0 : gt);
    }

    @Override
    public int compareTo(Object object) {
        // The cast means comparing against any other type throws ClassCastException.
        return compareTimestamp((TimestampedEntry)object);
    }

}
