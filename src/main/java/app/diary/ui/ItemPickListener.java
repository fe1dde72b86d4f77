/*
 * Listener that receives a picked value together with a key string.
 */
package app.diary.ui;

public interface ItemPickListener
{
	void onValue(Object val, String key);
}
