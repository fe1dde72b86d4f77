/*
 * Mutable holder for a single raw, untyped ArrayList of items.
 */
package com.teldanex.mysymptomsbase.rows;

import java.util.ArrayList;

public class ListHolder {
    public ArrayList items;
}
