/*
 * Declares an empty marker interface with no methods to implement.
 */
package app.diary.ui;

public interface EventMarker {
}
