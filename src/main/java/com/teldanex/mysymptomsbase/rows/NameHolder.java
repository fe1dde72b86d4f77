/*
 * Mutable holder for one name string, null until assigned.
 */
package com.teldanex.mysymptomsbase.rows;

public class NameHolder {
    public String name;
}
