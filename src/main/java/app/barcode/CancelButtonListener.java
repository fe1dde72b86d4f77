/*
 * Handles the cancel button by asking the fragment's activity to hide the keyboard and pop the
 * scanner, with no result reported to the handler.
 */
package app.barcode;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

class CancelButtonListener implements View.OnClickListener {
    final BarcodeScannerFragment fragment;

    CancelButtonListener(BarcodeScannerFragment fragment) { this.fragment = fragment; }

    @Override
    public void onClick(View v) {
        ((MySymptomsActivity)fragment.getActivity()).hideKeyboardAndPop();
    }
}
