/*
 * A named point in time, held as plain fields.
 */
package app.model;

public class Marker
{
	public long timestamp;
	public String name;
}
