/*
 * Holds a raw ArrayList and a size taken from the constructor's third argument.
 */
package com.teldanex.mysymptomsbase.rows;

import java.util.ArrayList;

public class IndexedList {

    public final ArrayList items;
    public final int size;

    public IndexedList(int id, ArrayList list, int i) {
        this.size = i;
        this.items = list;
    }
}
