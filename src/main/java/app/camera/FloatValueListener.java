/*
 * Callback for a changed float value, reported with a title and a selection string.
 */
package app.camera;

public interface FloatValueListener  {
    public void onValueChanged(String title, String selection, float value);
}
