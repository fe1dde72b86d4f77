/*
 * A plain holder of a name, a value and a timestamp.
 */
package app.model;

public class NameEntry
{
	public String value;
	public String name;
	public long timestamp;
}
