/*
 * Shows a two-button alert whose title and button labels come from public fields, which default to
 * an empty title, "OK" and "Cancel". Callers set those fields and listener after newInstance;
 * onCreateDialog reads them when it builds the dialog, so later changes do not reach a dialog that
 * is already built. The positive button goes through ConfirmClickListener2 to listener.onRefresh,
 * and the negative through CancelClickListener3 to listener.onRefreshComplete.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.ui.dialogs.RefreshCallback;

public class ConfirmDialogFragment extends DialogFragment {
    public RefreshCallback listener;
    public String negativeLabel;
    public String positiveLabel;
    public String title;

    public ConfirmDialogFragment() {
        this.title = "";
        this.positiveLabel = "OK";
        this.negativeLabel = "Cancel";
    }

    public static ConfirmDialogFragment newInstance() {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(this.title)
                .setPositiveButton(this.positiveLabel,
                new ConfirmClickListener2(this))
                .setNegativeButton(this.negativeLabel,
                new CancelClickListener3(this))
                .create();
    }
}
