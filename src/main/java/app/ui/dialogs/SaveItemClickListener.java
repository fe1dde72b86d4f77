/*
 * Opens the barcode scanner screen, passing the search fragment as the handler for its result.
 */
package app.ui.dialogs;

import android.view.View;

import app.barcode.BarcodeResultHandler;
import app.barcode.BarcodeScannerFragment;

class SaveItemClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    SaveItemClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The SearchFragment must implement BarcodeResultHandler, or this cast fails.
        fragment.activity.pushFragmentAnimated(BarcodeScannerFragment.newInstance((BarcodeResultHandler) fragment), true);
    }
}
