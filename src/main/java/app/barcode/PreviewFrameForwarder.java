/*
 * Passes each preview frame's bytes and camera to the source's frame processor, read at every
 * call, so it uses whatever processor build last set.
 */
package app.barcode;

import android.hardware.Camera;

class PreviewFrameForwarder implements Camera.PreviewCallback {
    final CameraSource cameraSource;

    PreviewFrameForwarder(CameraSource cameraSource) { this.cameraSource = cameraSource; }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        cameraSource.frameProcessor.processFrame(bytes, camera);
    }
}
