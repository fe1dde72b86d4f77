/*
 * Starts an autofocus pass with the host's focus callback, only while the host's previewing flag
 * is set.
 */
package app.camera;

class AutoFocusRunnable implements Runnable {
    private final CameraFragment host;

    AutoFocusRunnable(CameraFragment host) {
        this.host = host;
    }

    public void run() {
        if (host.previewing)
            host.camera.autoFocus(host.autoFocusCallback);
    }
}
