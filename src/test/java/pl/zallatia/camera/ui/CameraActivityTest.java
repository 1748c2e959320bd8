package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.R;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.basic.ui.CameraFragment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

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
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(application, CameraActivity.class);
        intent.putExtra("CAMERA_PROPERTIES", new CameraProperties(0));

        try (ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup()) {
            CameraActivity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();

            TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message);
            assertEquals(application.getString(R.string.camera_permission_denied), message.getText().toString());
            assertTrue(activity.isFinishing());
        }
    }
}

