/*
 * The three modes an event screen can open in: create, view or copy.
 */
package app.camera;

public enum EventMode {
    CREATE, VIEW, COPY
}
