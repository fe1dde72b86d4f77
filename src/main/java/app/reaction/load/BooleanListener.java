/*
 * Callback contract that passes a single boolean state each time it changes.
 */
package app.reaction.load;

public interface BooleanListener {
	public void onValueChanged(boolean state);
}
