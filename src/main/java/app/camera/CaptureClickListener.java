/*
 * Takes a picture with no shutter or raw callbacks; the host gets the JPEG callback.
 */
package app.camera;

import android.view.View;

class CaptureClickListener implements View.OnClickListener {
    private final CameraFragment host;

    CaptureClickListener(CameraFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.camera.takePicture(null, null, host);
    }
}
