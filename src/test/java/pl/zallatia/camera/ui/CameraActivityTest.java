/*
 * Checks when CameraActivity's camera opens over the activity's life. After a refusal, a camera
 * held by another app or a disconnect, it opens again once the user comes back, and a pause soon
 * after a return keeps it closed. A monochrome front camera does not stop the back one opening,
 * single photo mode shows its layout, and a refused camera permission ends the activity with a
 * message. The camera tests share one CameraHost, made on the first start and released in tearDown
 * together with the static refusal of TestCamera.Service, so neither carries over to the next
 * test.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ICameraFragment;
import pl.zallatia.camera.R;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.basic.ui.CameraFragment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Made lazily by startOnTheBackCamera, so it stays null in the tests that build their activity
     * directly; tearDown checks for that.
     */
    private CameraHost host;

    @After
    public void tearDown() {
        // The refusal is static, so it goes back to 0 here, the value under which the refusal test
        // expects an opening to succeed; otherwise a test failing midway would leave the next
        // test's camera refused.
        TestCamera.Service.refusal = 0;
        if (host != null) host.release();
    }

    /** Single photo mode on a device with a back camera, shown once the preview's surface is there. */
    private CameraActivity startOnTheBackCamera() {
        // Only the first call makes the host and adds back camera "0"; later calls in the same
        // test reuse both, and host.start closes the previous activity before making the new one.
        if (host == null) {
            host = new CameraHost();
            TestCamera.add("0", CameraCharacteristics.LENS_FACING_BACK);
        }
        // Photo mode 0, with CameraProperties and CameraData built for that same mode.
        CameraActivity activity = host.start(host.intent(0, new CameraProperties(0), new CameraData(0)));
        TestCamera.openPreview(activity);
        return activity;
    }

    private static boolean cameraOpen(CameraActivity activity) {
        return ((ICameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.previewContainer)).isCameraOpen();
    }

    /** The user leaves for another app and comes back; the camera opens again on the surface it kept. */
    private void comeBack() {
        host.pause();
        // Reopen comes only after resume; the next test shows that a reopen while paused leaves
        // the camera closed.
        host.resume();
        TestCamera.reopen();
    }

    @Test(timeout = 60000) // a close waiting on a failed opening would wait for ever
    @Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class, TestCamera.Service.class})
    public void aCameraRefusedHeldOrTakenByAnotherAppOpensWhenTheUserComesBack() {
        CameraActivity activity = null;
        // Each pass starts a fresh activity under one kind of refusal; the second start closes the
        // first activity, so the disconnect below hits the activity of the last pass.
        for (int refusal : new int[]{CameraAccessException.CAMERA_DISABLED, TestCamera.Service.IN_USE}) {
            TestCamera.Service.refusal = refusal;
            activity = startOnTheBackCamera();
            assertFalse(cameraOpen(activity));
            // Cleared before coming back, so the opening on return meets no refusal.
            TestCamera.Service.refusal = 0;
            comeBack();
            assertTrue(cameraOpen(activity));
        }
        // Robolectric's shadow of the camera service reports the open camera as disconnected; the
        // CameraBackground thread is then idled so the camera's reaction has run before the check.
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        TestCamera.idle("CameraBackground");
        assertFalse(cameraOpen(activity));
        comeBack();
        assertTrue(cameraOpen(activity));
    }

    @Test
    @Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})
    public void leftWithinHalfASecondOfComingBackTheCameraStaysClosedTillTheNextReturn() {
        CameraActivity activity = startOnTheBackCamera();
        host.pause();
        host.resume();
        host.pause(); // before the camera opened again
        // The activity is paused again before this reopen, so the camera is expected to stay
        // closed.
        TestCamera.reopen();
        assertFalse(cameraOpen(activity));
        // Only a full return, resume followed by reopen, opens the camera again.
        host.resume();
        TestCamera.reopen();
        assertTrue(cameraOpen(activity));
    }

    @Test
    @Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})
    public void aDeviceWithAMonochromeCameraOpensItsBackCamera() throws CameraAccessException {
        // Front camera "1" is added first; startOnTheBackCamera then adds back camera "0", since
        // the host is still null here.
        TestCamera.add("1", CameraCharacteristics.LENS_FACING_FRONT);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraCharacteristics front = shadowOf(cameras.getCameraCharacteristics("1"));
        // The front camera now reports backward compatible and monochrome capabilities, and the
        // back camera is still expected to open.
        front.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME});
        assertTrue(cameraOpen(startOnTheBackCamera()));
    }

    @Test
    public void singlePhotoModeShowsTheCameraLayout() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the extras HTMLHelperCamera.openCamera gives the library camera in single photo mode
        Intent intent = new Intent(application, CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(application.getCacheDir(), "photo.jpg")));
        intent.putExtra("CAMERA_PHOTO_MODE", 0);
        intent.putExtra("CAMERA_PROPERTIES", new CameraProperties(0));
        intent.putExtra("CAMERA_DATA", new CameraData(0));

        // Closed at the end: PhotoHolder is one for the process and would keep the activity's listeners.
        try (ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup()) {
            CameraActivity activity = controller.get();

            assertTrue(activity.findViewById(R.id.shutterButton).isShown());
            assertTrue(activity.findViewById(R.id.helperLayout).isShown());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.previewContainer) instanceof CameraFragment);
        }
    }

    @Test
    public void refusedCameraPermissionIsToldAndTheCameraCloses() {
        Application application = RuntimeEnvironment.getApplication();
        // Only storage is granted, so the activity asks for the camera permission as it starts.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(application, CameraActivity.class);
        intent.putExtra("CAMERA_PROPERTIES", new CameraProperties(0));

        try (ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup()) {
            CameraActivity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

            // The denial is handed straight to the activity, as the system would after the user
            // refuses.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            // Idling the main looper runs the work the activity posted in reply before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            // The toast carries a custom view; its text is read from the custom_toast_message view
            // inside it.
            TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message);
            assertEquals(application.getString(R.string.camera_permission_denied), message.getText().toString());
            // A refused permission is expected to finish the activity.
            assertTrue(activity.isFinishing());
        }
    }
}

