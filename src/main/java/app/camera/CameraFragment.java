/*
 * Shows a live preview from the device's default camera on the screen's surface, starts autofocus
 * and, once a picture arrives, writes it encrypted to external storage. The camera is opened when
 * the surface is created and released when the surface is destroyed or the screen pauses; both
 * paths go through releaseCamera, which can run any number of times. On a successful save the file
 * name goes to the callback and the activity pops this screen; on failure a toast is shown and the
 * screen stays open.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Takes a photo for an entry with the device camera. The preview runs on the screen's surface
 * and refocuses every second; the capture button stores the JPEG in the photo folder and hands
 * its file name to the callback, then the screen closes.
 */
public class CameraFragment extends ScreenFragment implements SurfaceHolder.Callback, Camera.PictureCallback {

    /**
     * Owned by this screen between surfaceCreated and releaseCamera; null whenever no camera is
     * held.
     */
    Camera camera;
    /**
     * Set true only after startPreview returned, and cleared on every release.
     */
    boolean previewing;
    final Handler handler = new Handler();
    /**
     * Removed from the handler on release, so nothing queued there runs after the camera is gone.
     */
    final Runnable pendingAction = new AutoFocusRunnable(this);
    final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusCallbackImpl(this);
    private StringCallback callback;

    /**
     * The callback lives in a plain field, not in the fragment's arguments.
     */
    public static CameraFragment newInstance(StringCallback callback) {
        CameraFragment fragment = new CameraFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_camera, container, false);
        trackScreen("CameraFragment");
        SurfaceView preview = (SurfaceView) rootView.findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
        Button capture = (Button) rootView.findViewById(R.id.capture_button);
        capture.setOnClickListener(new CaptureClickListener(this));
        return rootView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The no-argument open picks the first back-facing camera; if it returns null, the
            // next line throws and the catch below releases and shows the toast.
            camera = Camera.open();
            // The surface has to be set before startPreview, and autoFocus only works while the
            // preview runs, so these steps keep this order.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
            camera.autoFocus(autoFocusCallback);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseCamera();
            Toast.makeText(getActivity(), "The camera is not available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Stores the picture encrypted as the entry photos are, as image_ followed by the time in the
     * folder they are kept in, and passes the file name on.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/images");
        storageDir.mkdirs();
        String fileName = "image_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        try {
            // Closing the stream is what writes the cipher's final block, so the file is only
            // complete after close.
            CipherOutputStream out = new CipherOutputStream(new FileOutputStream(new File(storageDir, fileName)), EventFragment.photoCipher(Cipher.ENCRYPT_MODE));
            out.write(data);
            out.close();
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "The photo could not be saved", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the bare file name is passed on, without the folder.
        callback.accept(fileName);
        ((MySymptomsActivity) getActivity()).hideKeyboardAndPop();
    }

    private void releaseCamera() {
        handler.removeCallbacks(pendingAction);
        previewing = false;
        // The null check lets onPause and surfaceDestroyed both call this without a second
        // release.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
