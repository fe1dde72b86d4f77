package app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.teldanex.mysymptoms.MySymptomsApplication;

// callback.onNegative() - negative call back
// callback.onPositive() - positive call back
public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Must be set before the dialog's buttons are tapped; the listeners call it without a null
     * check.
     */
    public RefreshCallback callback;
    public String title = "", positiveText = "OK", negativeText = "Cancel";

    // ------------------------------------------------------------------------------------------//
    // METHODS
    // ------------------------------------------------------------------------------------------//

    static ConfirmDialogFragment newInstance() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on the application context rather than the hosting activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(MySymptomsApplication.getInstance().appContext);
        return builder.setTitle(title)
                .setPositiveButton(positiveText, new ConfirmPositiveListener(this))
                .setNegativeButton(negativeText, new ConfirmNegativeListener(this))
                .create();
    }
}
