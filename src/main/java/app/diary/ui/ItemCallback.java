/*
 * Callback that reports a toggle's pressed state or an error message.
 */
package app.diary.ui;

public interface ItemCallback
{
    void onToggle(boolean down);
    void onError(String msg);
}
