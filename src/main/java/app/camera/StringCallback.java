/*
 * A single-method callback that receives one string value.
 */
package app.camera;

public interface StringCallback {
    void accept(String arg);
}
