/*
 * Runs a camera screen that scans retail barcodes and reports the first one read. onCreate stores
 * the activity; onCreateView builds the preview and overlay, then initScanner wires a detector, a
 * camera source and a surface callback that starts the camera once the preview surface exists. On
 * Android 6 and later a missing camera permission is requested first, and
 * onRequestPermissionsResult starts the camera on a grant or leaves the screen on a refusal.
 * Detection, cancel and the error dialog all end by popping this screen through the activity, and
 * barcodeFound is shared with the detection listener so only one result is reported.
 */
package app.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.ScreenFragment;
import app.ui.dialogs.RefreshCallback;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

import java.io.IOException;

public class BarcodeScannerFragment extends ScreenFragment implements RefreshCallback {
    CameraSource cameraSource;
    SurfaceView cameraView;
    Button cancelButton;
    MySymptomsActivity activity;
    BarcodeDetector barcodeDetector;
    BarcodeResultHandler resultListener;
    /**
     * Set once by the detection listener; it stays true for this instance, so later frames report
     * nothing.
     */
    boolean barcodeFound = false;
    private ViewfinderOverlay overlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MySymptomsActivity)getActivity();
    }

    /**
     * resultListener is set only through this factory, and the detection listener calls it, so it
     * must be given before scanning.
     */
    public static final BarcodeScannerFragment newInstance(BarcodeResultHandler handler) {
        BarcodeScannerFragment f = new BarcodeScannerFragment();
        f.resultListener = handler;
        return f;
    }

    /**
     * Needs cameraView already looked up, since it registers the surface callback on its holder;
     * onCreateView calls it after that lookup. The surface callback then starts the source once
     * the surface is created.
     */
    private void initScanner() {
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(getActivity());
        // Limits decoding to the four retail product formats EAN-13, UPC-A, UPC-E and EAN-8; other
        // symbologies are ignored.
        builder.setBarcodeFormats(Barcode.EAN_13 | Barcode.UPC_A | Barcode.UPC_E | Barcode.EAN_8);
        barcodeDetector = builder.build();

        cameraSource = new CameraSourceBuilder(getActivity(), barcodeDetector).build();

        cameraView.getHolder().addCallback(new CameraSurfaceCallback(this));
        barcodeDetector.setProcessor(new BarcodeDetectionListener(this));
    }

    /**
     * Shown when starting the camera throws after permission was granted; the dismiss button
     * closes the scanner through onRefresh.
     */
    private void showCameraErrorDialog() {
            CameraErrorDialog dialog = CameraErrorDialog.newInstance();
            // the dialog's button reports back to this Fragment
            dialog.listener = BarcodeScannerFragment.this;
            dialog.message = "Sorry - rear facing camera required for barcode scanner";
            dialog.buttonText = "OK";
            dialog.show(getFragmentManager(), "");
    }

    /**
     * Does nothing if permission is already granted. Otherwise, when the system says a rationale
     * should be shown, an explanation dialog asks first and its Allow button makes the request;
     * else the request goes out at once. Request code 12 must match the case in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity,  android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Camera Permission");
                builder.setMessage("To use the barcode reader mySymptoms requires permission to access the camera.")
                        .setCancelable(false)
                        .setPositiveButton("Allow", new CameraPermissionListener(this))
                        .setNegativeButton("Deny", new PermissionCancelListener(this));

                AlertDialog alert = builder.create();
                alert.show();
            } else
                // No explanation needed; request the permission
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        12);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // the error dialog was dismissed
        ((MySymptomsActivity)getActivity()).hideKeyboardAndPop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clears every menu item so the scanner screen shows no options.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_scan_android, container, false);
        trackScreen("BarcodeCameraFragmentAndroid");

        AppCompatActivity k = (AppCompatActivity)getActivity();
        k.getSupportActionBar().setTitle("Barcode Reader");

        cameraView = (SurfaceView) view.findViewById(R.id.camera_view);

        // add the viewfinder overlay to the preview
        FrameLayout preview = (FrameLayout) view.findViewById(R.id.cameraPreview);

        overlay = new ViewfinderOverlay(getActivity());
        overlay.setBackgroundColor(Color.TRANSPARENT);
        // Added as the preview frame's last child, the overlay draws its guide box over the camera
        // image.
        preview.addView(overlay);

        TextView tv = (TextView) view.findViewById(R.id.tv);

        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new CancelButtonListener(this));

        initScanner();

        // Before Android 6 the camera permission is granted at install, so no runtime request is
        // made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        }

        return view;
    }

    /**
     * Handles only request code 12. A grant starts the camera on the preview surface; an
     * IOException is only logged, while any other failure also shows the error dialog. An empty
     * result, which a cancelled request gives, counts as a refusal and leaves the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
                        this.cameraSource.start(this.cameraView.getHolder());
                    } catch (IOException ex) {
                        Log.e("CAMERA SOURCE", ex.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showCameraErrorDialog();
                    }

                } else {
                    // Permission denied: leave the scanner
                    activity.hideKeyboardAndPop();
                }
                return;
            }
        }
    }

    @Override
    public void onRefreshComplete() {}
}
