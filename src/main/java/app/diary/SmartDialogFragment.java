package app.diary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a message and a Close button.
 */
public class SmartDialogFragment extends DialogFragment {
    /**
     * Both fields are read only when the dialog is built, so set them before showing it.
     */
    public String titleText;
    public CharSequence messageText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on Close only dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(titleText).setMessage(messageText)
                .setPositiveButton("Close", null).create();
    }
}
