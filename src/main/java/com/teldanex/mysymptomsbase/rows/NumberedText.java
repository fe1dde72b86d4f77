/*
 * Mutable pair of a text string and an integer number.
 */
package com.teldanex.mysymptomsbase.rows;

public class NumberedText {
    public String text;
    public int number;
}
