/*
 * Ties the fragment's camera source to the preview surface's lifetime: it starts the source when
 * the surface is created and stops it when the surface is destroyed, while size changes are
 * ignored.
 */
package app.barcode;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

class CameraSurfaceCallback implements SurfaceHolder.Callback {
    final BarcodeScannerFragment fragment;

    CameraSurfaceCallback(BarcodeScannerFragment fragment) { this.fragment = fragment; }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A start failure is not rethrown: an IOException goes to the log under CAMERA SOURCE and
        // anything else is printed, so the callback never throws back to the surface.
        try
        {
            androidx.core.content.ContextCompat.checkSelfPermission(fragment.activity, android.Manifest.permission.CAMERA);
            fragment.cameraSource.start(fragment.cameraView.getHolder());
        }
        catch (IOException ex)
        {
            Log.e("CAMERA SOURCE", ex.getMessage());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        fragment.cameraSource.stop();
    }
}
