/*
 * Saves the quantity dialog's entry, then opens the report screen for the ingested item that the
 * dialog refers to. The item is looked up by uuid in a fresh store so that its name can be shown
 * on the report.
 */
package app.camera;

import android.view.View;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedStore;
import app.model.IngestedItem;
import app.ui.dialogs.ReportItemFragment;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

class StartChartClickListener implements View.OnClickListener {

    StartChartClickListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Saving comes first so the report reflects the quantity just entered.
        this.dialog.saveQuantity();

        MySymptomsActivity activity = (MySymptomsActivity)this.dialog.getActivity();
        IngestedStore store = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        // The report uses ingested.name, so the uuid must match a stored item; a null result
        // throws here.
        IngestedItem ingested = store.findByUuid(this.dialog.ingestedUuid);
        ReportItemFragment fragment = ReportItemFragment.newInstance(this.dialog.ingestedUuid, ingested.name);
        activity.pushFragmentAnimated(fragment, true);
    }

    final QuantityDialog dialog;
}
