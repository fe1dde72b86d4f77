/*
 * Listener that saves a value under a key and reports whether a key already exists.
 */
package app.diary.ui;

public interface ItemDetailListener
{
	void save(String key, String val);
	boolean hasKey(String key);
}
