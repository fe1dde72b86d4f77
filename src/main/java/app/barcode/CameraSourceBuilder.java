/*
 * Makes a CameraSource for a context and detector, refusing null for either with
 * IllegalArgumentException. build attaches a new CameraFrameProcessor bound to that same source
 * and detector and returns the source, so repeated calls return one instance with its processor
 * replaced.
 */
package app.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class CameraSourceBuilder
{

    private CameraSource cameraSource = new CameraSource();
    private final Detector detector;


    public CameraSourceBuilder(Context context, Detector detector)
    {
        if (context == null) {
            throw new IllegalArgumentException("No context supplied.");
        }
        if (detector == null) {
            throw new IllegalArgumentException("No detector supplied.");
        }
        this.detector = detector;
        cameraSource.context = context;
    }

    public CameraSource build()
    {
        cameraSource.frameProcessor = new CameraFrameProcessor(this.cameraSource, detector);
        return this.cameraSource;
    }
}
