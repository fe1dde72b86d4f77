/*
 * A brand name with its country, a custom flag and a source, as built by
 * IngestedItem.ensureLocaleItem.
 */
package app.model;

public class ItemLocale 
{
	public String name;
	public String country;
	public boolean custom;
	public String source;

	public ItemLocale( String name, String country, boolean custom, String source )
	{
		this.name = name;
		this.country = country;
		this.custom = custom;
		this.source = source;
	}
}
