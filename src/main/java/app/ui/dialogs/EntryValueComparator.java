/*
 * Orders map entries by the natural order of their values, ascending; values must be mutually
 * Comparable or ClassCastException follows.
 */
package app.ui.dialogs;

import java.util.Comparator;
import java.util.Map;

final class EntryValueComparator implements Comparator {
	 
     @Override
     public int compare(Object left, Object right) {
         return ((Comparable)((Map.Entry)(left)).getValue())
                .compareTo(((Map.Entry)(right)).getValue());
     }
}
