/*
 * Requests an app-wide sync before dismissing the owning issue dialog, so each close through this
 * button asks for a sync.
 */
package app.ui.dialogs;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsApplication;

class LoopIssueExitListener implements View.OnClickListener {
  final LoopIssueFragment owner;

  LoopIssueExitListener(LoopIssueFragment loopIssueFragment) {
    this.owner = loopIssueFragment;
  }

  @Override
  public void onClick(View view) {
    MySymptomsApplication.getInstance().requestSync();
    owner.dismiss();
  }
}
