/*
 * Whatever the focus result, posts the host's pending action to its handler one second later; the
 * success flag is ignored.
 */
package app.camera;

import android.hardware.Camera;

class AutoFocusCallbackImpl implements Camera.AutoFocusCallback {
    private final CameraFragment host;

    AutoFocusCallbackImpl(CameraFragment host) {
        this.host = host;
    }

    public void onAutoFocus(boolean success, Camera camera) {
        host.handler.postDelayed(host.pendingAction, 1000L);
    }
}
