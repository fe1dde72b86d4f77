/*
 * Receives the detector's results for each processed frame and acts on the first non-empty set: it
 * marks the fragment as done, hands the first barcode's display value to the fragment's result
 * handler, then leaves the scanner.
 */
package app.barcode;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeDetectionListener implements Detector.Processor<Barcode> {
    final BarcodeScannerFragment fragment;

    BarcodeDetectionListener(BarcodeScannerFragment fragment) { this.fragment = fragment; }

    @Override
    public void release() {
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {

        final SparseArray<Barcode> barCodes = detections.getDetectedItems();

        // Only the first found barcode is used.
        if ((!fragment.barcodeFound) && barCodes.size() != 0) {
            fragment.barcodeFound = true;
            // valueAt(0) is the entry with the lowest key in the sparse array.
            fragment.resultListener.onBarcodeDetected(barCodes.valueAt(0).displayValue);
            fragment.activity.hideKeyboardAndPop();
        }
    }
}
