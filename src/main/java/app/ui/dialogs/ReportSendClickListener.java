/*
 * Sends the report when the send button is clicked by calling the owning fragment's submitReport.
 */
package app.ui.dialogs;

import android.view.View;
import android.view.View.OnClickListener;

// SEND ITEM REPORT
class ReportSendClickListener implements OnClickListener {

	final ReportItemFragment owner;

	ReportSendClickListener(ReportItemFragment reportItemFragment) {
		this.owner = reportItemFragment;
	}

	@Override
	public void onClick(View view) {
		owner.submitReport();
	}
}
