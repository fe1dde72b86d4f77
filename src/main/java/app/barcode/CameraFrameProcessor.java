package app.barcode;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

/**
 * Runs the detector on the camera's preview frames on its own thread. Only the newest frame is
 * kept: a frame that arrives while the detector is busy replaces the one waiting, whose buffer goes
 * straight back to the camera.
 */
class CameraFrameProcessor implements Runnable
{
    private static final String TAG = "CameraFrameProcessor";

    private final CameraSource cameraSource;
    private final Detector detector;
    /**
     * Timestamps count from when the processor was built, so the first frame's timestamp is near
     * zero.
     */
    private final long startTimeMillis = SystemClock.elapsedRealtime();

    private final Object lock = new Object();
    private boolean active = true;
    private Camera camera;
    private ByteBuffer pendingFrameData;
    private int pendingFrameId = 0;
    private long pendingTimeMillis;

    CameraFrameProcessor(CameraSource cameraSource, Detector detector)
    {
        this.cameraSource = cameraSource;
        this.detector = detector;
    }

    /**
     * Starts or ends the processing loop; ending it wakes the loop so the thread can finish.
     */
    void setActive(boolean active)
    {
        synchronized (lock) {
            this.active = active;
            pendingFrameData = null;
            lock.notifyAll();
        }
    }

    /**
     * Takes a frame from the camera's preview callback and wakes the processing loop.
     */
    void processFrame(byte[] data, Camera camera)
    {
        synchronized (lock) {
            // Kept so the loop can hand each buffer back to the camera that filled it.
            this.camera = camera;
            // Only one frame waits at a time. The older one's buffer goes back to the camera at
            // once, so the camera is not left short of buffers.
            if (pendingFrameData != null) {
                camera.addCallbackBuffer(pendingFrameData.array());
                pendingFrameData = null;
            }
            // Only arrays made by createPreviewBuffer are found. A skipped frame's array is not
            // given back to the camera.
            ByteBuffer buffer = cameraSource.buffers.get(data);
            if (buffer == null) {
                Log.d(TAG, "Skipping frame: its buffer is not one of the camera source's.");
                return;
            }
            pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
            // Replaced frames still take an id, so the ids the detector sees can jump.
            pendingFrameId++;
            pendingFrameData = buffer;
            lock.notifyAll();
        }
    }

    /**
     * Waits for a frame, passes it to the detector outside the lock, then gives its buffer back to
     * the camera; ends when made inactive.
     */
    @Override
    public void run()
    {
        Frame frame;
        ByteBuffer data;
        Camera frameCamera;

        while (true) {
            synchronized (lock) {
                // Rechecked after each wake-up. When inactive the loop ends even if a frame is
                // waiting.
                while (active && (pendingFrameData == null)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Frame processing loop terminated.", e);
                        return;
                    }
                }
                if (!active) {
                    return;
                }
                frame = new Frame.Builder()
                        .setImageData(pendingFrameData, cameraSource.previewSize.getWidth(),
                                cameraSource.previewSize.getHeight(), ImageFormat.NV21)
                        .setId(pendingFrameId)
                        .setTimestampMillis(pendingTimeMillis)
                        .setRotation(cameraSource.rotation)
                        .build();
                // Taken out under the lock, so processFrame cannot hand this buffer back while the
                // detector reads it.
                data = pendingFrameData;
                pendingFrameData = null;
                frameCamera = camera;
            }

            // Runs outside the lock, so new frames keep arriving meanwhile. The finally block
            // returns the buffer even when the detector throws.
            try {
                detector.receiveFrame(frame);
            } catch (Throwable t) {
                Log.e(TAG, "Exception thrown from receiver.", t);
            } finally {
                frameCamera.addCallbackBuffer(data.array());
            }
        }
    }
}
