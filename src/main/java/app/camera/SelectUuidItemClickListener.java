/*
 * Handles taps on the quantity dialog's serving-size list: the first row opens the size editor,
 * and any other row becomes the selected serving size.
 */
package app.camera;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

class SelectUuidItemClickListener implements AdapterView.OnItemClickListener{

    SelectUuidItemClickListener(QuantityDialog quantityDialog) {
        this.dialog = quantityDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The first row opens the editor for a new serving size
        if (pos == 0) {
            this.dialog.showSizeEditor();
        } else {
            // Other rows carry their uuid in the R.id.uuid TextView; it is stored on the dialog
            // and passed to the adapter, and notifyDataSetChanged redraws the rows so the
            // highlight follows the selection.
            TextView uuidView = (TextView)view.findViewById(R.id.uuid);
            this.dialog.servingSizeUuid = uuidView.getText().toString();
            this.dialog.adapter.setSelectedUuid(this.dialog.servingSizeUuid);
            this.dialog.adapter.notifyDataSetChanged();
        }
    }

    final QuantityDialog dialog;
}
