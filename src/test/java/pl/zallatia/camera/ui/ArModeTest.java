/*
 * Runs CameraActivity in AR photo mode on a faked device and walks one session: plane search,
 * placing a 3D model with a tap, taking two photos and leaving with back. CameraHost builds the
 * start intent, starts the activity and reports the last result intent; it is released after every
 * test. The main looper is idled or advanced between steps so posted work has run before each
 * check.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.R;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.basic.ui.ArCameraFragment;
import pl.zallatia.camera.util.PhotoHolder;

@RunWith(RobolectricTestRunner.class)
public class ArModeTest {
    /**
     * One host per test instance; tearDown releases it after every test.
     */
    private final CameraHost host = new CameraHost();

    @After
    public void tearDown() {
        host.release();
    }

    @Test
    public void planeHintModelOnATapPhotosAndBackSendFinish() throws Exception {
        // the device: OpenGL ES 3.0 and one camera
        ConfigurationInfo openGl = new ConfigurationInfo();
        openGl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(openGl);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The single camera has id 0 and a sensor orientation of 90 degrees.
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // The model file only has to exist at a file URI; the test later checks that the placed
        // renderable's source is this URI.
        File model = new File(host.app.getCacheDir(), "chair.glb");
        try (FileOutputStream out = new FileOutputStream(model)) {
            out.write(new byte[]{1, 2, 3});
        }
        CameraProperties properties = new CameraProperties(CameraProperties.PHOTO_MODE_AR);
        properties.setAutoAcceptPhoto(1);
        // The model's URI rides as the 3D_MODEL_URI extra on the host-built intent for AR mode.
        CameraActivity activity = host.start(host.intent(4, properties, new CameraData(4))
                .putExtra("3D_MODEL_URI", Uri.fromFile(model)));
        ArSceneView view = ((ArCameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.previewContainer)).getArSceneView();
        View hint = activity.findViewById(R.id.planeDiscoveryTextView);

        // While tracking but before any plane the plane-discovery hint is shown; once planes exist
        // it is set to GONE.
        view.getSession().setTrackingState(TrackingState.TRACKING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(hint.isShown());
        view.getSession().addPlane();
        view.getSession().addPlane(); // a second plane under the same tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, hint.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A tap is a down and an up at the same point, 100 by 200, 50 ms apart; idling lets the
        // placement finish.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getScene().getChildren().size()); // one model for the tap
        Node anchor = view.getScene().getChildren().get(0);
        // The model is read from the anchor's last child, so any other children added before it do
        // not affect the check.
        Node placed = anchor.getChildren().get(anchor.getChildren().size() - 1);
        assertEquals(Uri.fromFile(model), ((ModelRenderable) placed.getRenderable()).getSource());

        // Each shutter press is followed by settle before the next; both saved files must exist
        // and have been passed to the media scanner.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.shutterButton).performClick();
            CameraHost.settle();
        }
        PhotoHolder holder = PhotoHolder.Companion.getINSTANCE();
        assertEquals(2, holder.photosCount());
        for (int i = 0; i < 2; i++) {
            String path = holder.getPhotoData(i).getPath();
            assertTrue(new File(path).exists());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        }

        // Back sends a result with CAMERA_ACTION 101 and finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, host.last().getIntExtra("CAMERA_ACTION", -1));
        assertTrue(activity.isFinishing());
    }
}
