/*
 * Plain mutable holder pairing a name with an integer code.
 */
package com.teldanex.mysymptomsbase.rows;

public class CodedName {
    public String name;
    public int code;
}
