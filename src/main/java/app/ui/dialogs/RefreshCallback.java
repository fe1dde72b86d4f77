/*
 * Notifies a listener when a refresh begins and when it ends.
 */
package app.ui.dialogs;

public interface RefreshCallback {
  public void onRefresh();

  public void onRefreshComplete();
}
