/*
 * Class with no fields, whose constructor does nothing.
 */
package com.teldanex.mysymptomsbase.rows;

public class EmptySymptomStub {
	public EmptySymptomStub() {
		
	}
}
