/*
 * Orders Map entries by the natural ordering of their values, so a map's entries can be sorted by
 * value rather than by key.
 */
package app.export;

import java.util.Comparator;
import java.util.Map;

final class EntryValueComparator implements Comparator {

    public int compare(Object obj1, Object obj2) {
        Map.Entry entry1 = (Map.Entry) obj1;
        Map.Entry entry2 = (Map.Entry) obj2;

        Comparable val1 = (Comparable) entry1.getValue();
        Comparable val2 = (Comparable) entry2.getValue();

        return val1.compareTo(val2);
    }
}
