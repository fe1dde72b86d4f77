/*
 * Three label styles, TEXT, ICONTEXT and TEXTICON, held in SymptomDetail.style.
 */
package com.teldanex.mysymptomsbase.rows;

public enum LabelStyle {
    TEXT,
    ICONTEXT,
    TEXTICON
}
