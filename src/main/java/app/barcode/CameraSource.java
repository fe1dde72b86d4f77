package app.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the rear camera's preview into a surface and hands each preview frame to the frame
 * processor, which passes it on to the detector. Built by CameraSourceBuilder, which sets the
 * context and the frame processor.
 */
public class CameraSource
{
    private static final String TAG = "CameraSource";

    // The preview size and frame rate asked for; the camera's closest supported values are used.
    private static final int REQUESTED_WIDTH = 1024;
    private static final int REQUESTED_HEIGHT = 768;
    /**
     * The camera counts frame rates in thousandths, so this is asked for as 15000.
     */
    private static final float REQUESTED_FPS = 15.0f;

    // Two aspect ratios closer than this count as the same.
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;

    // Preview buffers handed to the camera: one being filled, one waiting, one being detected on.
    private static final int BUFFER_COUNT = 4;

    /**
     * Set by CameraSourceBuilder. Both must be set before start: context is read by setRotation,
     * frameProcessor by start and stop.
     */
    Context context;
    CameraFrameProcessor frameProcessor;

    /**
     * Size of the preview frames and the rotation (in quarter turns, as Frame counts it) that
     * turns them upright; set when the camera is opened.
     */
    Size previewSize;
    int rotation;

    /**
     * The buffers the camera fills, by the array it hands back in onPreviewFrame.
     */
    final Map<byte[], ByteBuffer> buffers = new IdentityHashMap<byte[], ByteBuffer>();

    /**
     * Makes start and stop exclusive, so the camera is never opened and released at once.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Thread processingThread;

    /**
     * Opens the rear camera, shows its preview in the holder's surface and starts passing frames to
     * the detector. A second call while running does nothing. Throws a RuntimeException when the
     * device has no rear camera or it can't be opened.
     */
    public void start(SurfaceHolder holder) throws IOException
    {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }
            // previewSize and rotation are set here, before the processing thread starts reading
            // them.
            camera = openCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();

            // Needed after a stop, which left the processor inactive. Otherwise the new loop would
            // return at once.
            frameProcessor.setActive(true);
            processingThread = new Thread(frameProcessor);
            processingThread.start();
        }
    }

    /**
     * Stops the frame processing and the preview and releases the camera, so another screen or app
     * can open it. Safe to call when not running.
     */
    public void stop()
    {
        synchronized (cameraLock) {
            // Also drops the waiting frame and wakes the loop, so the join below can finish.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // Waits for the frame being detected on, so the camera isn't released under it.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                // Cleared even after an interrupt, so the next start makes a new thread.
                processingThread = null;
            }

            if (camera != null) {
                camera.stopPreview();
                // No more frames reach the processor from a camera that is about to be released.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
            // openCamera fills these again on the next start. A late frame with an old array is
            // skipped by processFrame.
            buffers.clear();
        }
    }

    private Camera openCamera()
    {
        int cameraId = findRearCamera();
        if (cameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        // Camera.open throws a RuntimeException when the camera is in use, and that reaches the
        // caller of start.
        Camera newCamera = Camera.open(cameraId);
        if (newCamera == null) {
            throw new RuntimeException("Could not open requested camera.");
        }

        PreviewSizePair sizePair = selectSizePair(newCamera, REQUESTED_WIDTH, REQUESTED_HEIGHT);
        if (sizePair == null) {
            // Released before throwing, so the failed attempt does not keep the camera.
            newCamera.release();
            throw new RuntimeException("Could not find suitable preview size.");
        }
        Size pictureSize = sizePair.getPictureSize();
        previewSize = sizePair.getPreviewSize();

        Camera.Parameters parameters = newCamera.getParameters();
        // Null when no picture size matched a preview's aspect ratio. The camera's picture size is
        // then left as it was.
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        int[] fpsRange = selectFpsRange(newCamera, REQUESTED_FPS);
        // With no ranges reported, the camera keeps its own frame rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // Must stay NV21. The buffer size and the format handed to Frame both assume it.
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(newCamera, parameters, cameraId);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Without this mode the camera keeps its default focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        newCamera.setParameters(parameters);

        // The buffers are queued before the preview starts, so the first frames have somewhere to
        // go.
        newCamera.setPreviewCallbackWithBuffer(new PreviewFrameForwarder(this));
        for (int i = 0; i < BUFFER_COUNT; i++) {
            newCamera.addCallbackBuffer(createPreviewBuffer(previewSize));
        }
        return newCamera;
    }

    private static int findRearCamera()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first rear camera in the camera list is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the preview size closest to the one asked for, among those that have a picture size of
     * the same aspect ratio (some cameras distort the preview otherwise).
     */
    private static PreviewSizePair selectSizePair(Camera camera, int desiredWidth, int desiredHeight)
    {
        List<PreviewSizePair> validSizes = generateValidSizes(camera);

        PreviewSizePair selected = null;
        int minDiff = Integer.MAX_VALUE;
        // Example: 1024x768 asked for. 1280x720 scores 256+48=304 and 800x600 scores 224+168=392,
        // so 1280x720 wins. On a tie the earlier size stays. With no sizes the result is null.
        for (PreviewSizePair pair : validSizes) {
            Size size = pair.getPreviewSize();
            int diff = Math.abs(size.getWidth() - desiredWidth) + Math.abs(size.getHeight() - desiredHeight);
            if (diff < minDiff) {
                selected = pair;
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * Pairs each preview size with a picture size of the same aspect ratio. If no preview size has
     * one, every preview size is taken with no picture size.
     */
    private static List<PreviewSizePair> generateValidSizes(Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<PreviewSizePair> validSizes = new ArrayList<PreviewSizePair>();
        if (previewSizes == null) {
            return validSizes;
        }
        for (Camera.Size previewSize : previewSizes) {
            float previewRatio = (float) previewSize.width / (float) previewSize.height;
            if (pictureSizes == null) {
                continue;
            }
            // Only the first picture size of a matching ratio is kept. 4:3 is 1.333 and 16:9 is
            // 1.778, so these never match within 0.01.
            for (Camera.Size pictureSize : pictureSizes) {
                float pictureRatio = (float) pictureSize.width / (float) pictureSize.height;
                if (Math.abs(previewRatio - pictureRatio) < ASPECT_RATIO_TOLERANCE) {
                    validSizes.add(new PreviewSizePair(previewSize, pictureSize));
                    break;
                }
            }
        }
        if (validSizes.size() == 0) {
            Log.w(TAG, "No preview sizes have a corresponding same-aspect-ratio picture size");
            for (Camera.Size previewSize : previewSizes) {
                validSizes.add(new PreviewSizePair(previewSize, null));
            }
        }
        return validSizes;
    }

    /**
     * The supported frame rate range whose ends lie closest to the rate asked for; the camera
     * counts frames per second times 1000.
     */
    private static int[] selectFpsRange(Camera camera, float desiredFps)
    {
        int desired = (int) (desiredFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();
        if (ranges == null) {
            return null;
        }
        // Example: 15000 asked for. [7000,15000] scores 8000 and [15000,30000] scores 15000, so
        // [7000,15000] wins. An exact [15000,15000] would score 0.
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                selected = range;
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * Turns the preview to match the screen and records the rotation frames need to be upright.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                // Any other value leaves degrees at 0.
                Log.e(TAG, "Bad rotation value");
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Only the rear camera is used, so the preview is not mirrored.
        int angle = (cameraInfo.orientation - degrees + 360) % 360;

        // Example: sensor orientation 90 and display rotation 270 give (90-270+360)%360 = 180, so
        // rotation is 2.
        rotation = angle / 90;
        camera.setDisplayOrientation(angle);
        parameters.setRotation(angle);
    }

    /**
     * A buffer big enough for one NV21 frame of the given size; it is kept in buffers so the
     * processor can wrap the array the camera hands back without copying it.
     */
    private byte[] createPreviewBuffer(Size size)
    {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // NV21 has 12 bits per pixel. At 1024x768 that is 9437184 bits, or 1179648 bytes, plus one
        // more. The long product keeps large sizes from overflowing int.
        long sizeInBits = (long) size.getHeight() * size.getWidth() * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0d) + 1;

        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // Registered before the camera gets the array, so processFrame can find it.
        buffers.put(byteArray, buffer);
        return byteArray;
    }
}
