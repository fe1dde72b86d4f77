/*
 * Robolectric tests that drive the barcode scanner from the search screen and from an item's
 * screen, using the screen helpers this class inherits. Each test opens the scanner and either
 * answers the camera permission request by hand or grants the permission beforehand. It then feeds
 * a barcode to the real detector's processor, as a camera frame would. After the main looper
 * settles, the test checks which screen is on top, what the search field and results show, or what
 * the database stored for the item.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.EditText;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedStore;
import app.model.IngestedItem;
import app.ui.dialogs.ScreenTestBase;
import app.ui.dialogs.SearchFragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The barcode scanner: the camera permission, the camera error, and a detected code looked up or
 * put on an item. The camera is Robolectric's; the vision library's detector is the real one, whose
 * processor gets the barcode as the library hands it over from a camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest extends ScreenTestBase {

    /**
     * Taps the scan button and returns the screen then on top; the cast fails if anything but the
     * scanner was pushed.
     */
    private BarcodeScannerFragment openScanner() throws InterruptedException {
        click(main.findViewById(R.id.button_scan));
        return (BarcodeScannerFragment) top();
    }

    private void answerPermission(int result) throws InterruptedException {
        // Takes the last permission request Robolectric recorded and checks that its first
        // permission is the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // As the system hands the answer back: the request is no longer pending.
        ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
        // Delivers the answer through the activity's own callback with a single result, then
        // settles so that the scanner's reaction runs before the caller checks the screen.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        settle();
    }

    /**
     * With no camera info registered, a grant still finds no rear camera, so the error dialog
     * appears. Both the denial and the dialog's positive button lead back to the search screen.
     */
    @Test
    public void deniedCameraClosesTheScannerAndAGrantWithNoRearCameraShowsTheError() throws Exception {
        openCategory("Foods");
        openScanner();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(top() instanceof SearchFragment);

        openScanner();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("Sorry - rear facing camera required for barcode scanner", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof SearchFragment);
    }

    /** Hands the detector's processor a barcode, on a frame thread, as the library does. */
    private static void detect(BarcodeDetector detector, String code) throws Exception {
        // The processor field is found by its type rather than by its name; if several fields
        // match, the last one is used, and if none match, field stays null and setAccessible
        // throws a NullPointerException.
        Field field = null;
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                field = f;
            }
        }
        field.setAccessible(true);
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) field.get(detector);
        // One EAN-13 barcode whose raw and display values are both the code, stored at key 0 of
        // the detections.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.EAN_13;
        barcode.rawValue = code;
        barcode.displayValue = code;
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        found.put(0, barcode);
        // receiveDetections runs on a separate thread, as it would on a camera frame thread, and
        // join waits for it, so anything the processor posts to the main looper is already queued
        // when the caller settles.
        Thread frameThread = new Thread(() -> processor.receiveDetections(new Detector.Detections<Barcode>(found, new Frame.Metadata(), true)));
        frameThread.start();
        frameThread.join();
    }

    @Test
    public void detectedCodeIsLookedUpLocallyAndOnline() throws Exception {
        // Sets up three items: a local item carrying the code, an online item with the same code
        // and an online item with a different code. Registering a rear camera and granting the
        // permission lets the scanner start without a request.
        IngestedItem bar = newItem("Oat bar", "Foods");
        bar.barcode = "5000112637922";
        new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).updateMarked(bar);
        shareOnline("Oat drink", "5000112637922");
        shareOnline("Oat flakes", "4000000000001");
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        openCategory("Foods");
        BarcodeScannerFragment scanner = openScanner();
        SurfaceHolder holder = scanner.cameraView.getHolder();
        // The fake surface holder creates no surface by itself, so each registered callback is
        // told by hand; the assertion that follows then expects camera 0 to be open.
        for (SurfaceHolder.Callback callback : shadowOf(scanner.cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        detect(scanner.barcodeDetector, "5000112637922");
        settle();
        // The preview surface goes with the scanner's screen, which stops the camera.
        for (SurfaceHolder.Callback callback : shadowOf(scanner.cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }

        // The search field holds the scanned code, and the results list both the local and the
        // online item with that code, but not the online item with another code.
        assertTrue(top() instanceof SearchFragment);
        assertEquals("5000112637922", ((EditText) main.findViewById(R.id.search_text)).getText().toString());
        assertNotNull(withText(results(), "Oat bar"));
        assertNotNull(withText(results(), "Oat drink"));
        assertNull(withText(results(), "Oat flakes"));
    }

    @Test
    public void codeScannedOnTheItemScreenIsSavedOnTheSameItemWithoutAsking() throws Exception {
        IngestedItem bar = newItem("Oat bar", "Foods");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openFromOrganizer("Oat bar");
        tap("BARCODE");
        detect(((BarcodeScannerFragment) top()).barcodeDetector, "5000112637922");
        settle();
        assertNotNull(withText(main.findViewById(R.id.tabcontent), "5000112637922"));
        // Clears earlier dialogs so that the dialog() check after done sees only what done itself
        // shows.
        ShadowAlertDialog.reset();
        menu(R.id.done);

        assertNull(dialog());
        IngestedItem saved = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByUuid(bar.uuid);
        assertEquals("5000112637922", saved.barcode);
        // Counts rows named Oat bar with a different uuid; zero means the code was stored on the
        // existing item and not on a copy.
        assertEquals(0, count("SELECT * FROM ingested WHERE name='Oat bar' AND uuid<>'" + bar.uuid + "'"));
    }
}
