/*
 * Contract for objects that can report whether they are complete and can be reset.
 */
package app.account;

public interface Resettable {
    boolean isComplete();

    void reset();
}
