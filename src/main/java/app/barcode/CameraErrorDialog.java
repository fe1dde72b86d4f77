/*
 * Shows a one-button alert whose title is the message field and whose button runs the listener's
 * onRefresh through a RetryClickListener. The public fields are read when the dialog is created,
 * so set them between newInstance and show.
 */
package app.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.ui.dialogs.RefreshCallback;

public class CameraErrorDialog extends DialogFragment {
    public String message = "";
    public String buttonText = "OK";
    public RefreshCallback listener;

    public static CameraErrorDialog newInstance() {
        CameraErrorDialog dialog  = new CameraErrorDialog();
        dialog.setStyle(STYLE_NORMAL, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(message)
                .setPositiveButton(buttonText, new RetryClickListener(this));
        return builder.create();
    }
}
