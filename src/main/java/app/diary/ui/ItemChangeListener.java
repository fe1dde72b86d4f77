/*
 * Listener that is told which string value has been selected.
 */
package app.diary.ui;

public interface ItemChangeListener
{
	void onSelected(String val);
}
