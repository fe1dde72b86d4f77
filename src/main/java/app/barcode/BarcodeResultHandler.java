package app.barcode;

/**
 * Gets the value of the first barcode found by the scanner.
 */
public interface BarcodeResultHandler {
 // receives the value of the scanned barcode
    void onBarcodeDetected(String code);
}
