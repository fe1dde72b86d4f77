/*
 * Holds a raw ArrayList and a size from the constructor's third argument; id isn't kept.
 */
package com.teldanex.mysymptomsbase.rows;

import java.util.ArrayList;

public class OrderedList {

    public final ArrayList items;
    public final int size;

    public OrderedList(int id, ArrayList list, int count) {
        this.size = count;
        this.items = list;
    }

}
