/*
 * Reusable confirmation dialog whose title, button labels and callback are public fields, set on
 * the instance after newInstance() and before it is shown. onCreateDialog reads them when the
 * dialog is built, and separate listener classes forward the positive button to
 * callback.onRefresh() and the negative one to callback.onRefreshComplete().
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

// callback.onNegative() - negative call back
// callback.onPositive() - positive call back
public class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Must be set before either button is pressed, because both listeners call it directly.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(title)
                .setPositiveButton(positiveText, new ConfirmPositiveListener(this))
                .setNegativeButton(negativeText, new ConfirmNegativeListener(this))
                .create();
    }
}
