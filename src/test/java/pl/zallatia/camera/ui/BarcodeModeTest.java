package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import pl.braralix.mobiledirect.html.JSBridgeCommon;
import pl.braralix.mobiledirect.ui.MainActivity;
import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BarcodeModeTest.PreviewView.class, BarcodeModeTest.PreviewSession.class})
public class BarcodeModeTest {

    /** The preview view shows what the camera sees: the test's picture. */
    @Implements(TextureView.class)
    public static class PreviewView extends ShadowTextureView {
        static Bitmap seen;

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            return Bitmap.createScaledBitmap(seen, width, height, false);
        }
    }

    /** The camera's session keeps the repeating preview request, whose results the test delivers. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class PreviewSession extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl self;
        static CameraCaptureSession session;
        static CaptureRequest request;
        static CameraCaptureSession.CaptureCallback callback;
        static Handler handler;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            PreviewSession.session = self;
            PreviewSession.request = request;
            PreviewSession.callback = callback;
            PreviewSession.handler = handler;
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    @Before
    public void grantAndAddCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON});
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1600, 1200));
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* the camera HAL's JPEG */, new Size(1600, 1200)).addOutputSize(new Size(800, 600)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);
    }

    @Test
    public void previewFramesAreScannedUntilACodeFinishesWithItAndThePageGetsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(pl.braralix.mobiledirect.R.id.md_web_view);
        JSBridgeCommon common = (JSBridgeCommon) shadowOf(webView).getJavascriptInterface("mdCommonImpl");
        Object[][] codes = {{"HELLO-1", BarcodeFormat.QR_CODE, 300, 300, 256}, {"5901234123457", BarcodeFormat.EAN_13, 400, 150, 32}};
        int id = 5;
        for (Object[] code : codes) {
            common.openBarcodeScanner(id);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            CameraActivity camera = startCamera(started.intent).get();
            assertFalse(camera.findViewById(R.id.shutterButton).isShown());

            preview(picture(null));
            assertFalse(camera.isFinishing());
            preview(picture(new MultiFormatWriter().encode((String) code[0], (BarcodeFormat) code[1], (int) code[2], (int) code[3])));

            assertTrue(camera.isFinishing());
            assertEquals(1, shadowOf(camera).getResultCode());
            Intent result = shadowOf(camera).getResultIntent();
            assertEquals(code[0], result.getStringExtra("BarcodeId"));
            assertEquals(code[4], result.getIntExtra("BarcodeFormat", -1));
            shadowOf(main).receiveResult(started.intent, 1, result);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:mobileDirect.onFunctionResult(" + id + ",\"" + code[0] + "\",false,null,false)",
                    shadowOf(webView).getLastEvaluatedJavascript());
            id++;
        }

        common.openBarcodeScanner(id);
        CameraActivity camera = startCamera(shadowOf(main).getNextStartedActivityForResult().intent).get();
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        assertEquals(2, shadowOf(camera).getResultCode());
    }

    @Test
    public void scanningGoesOnWhenTheCameraIsReopenedAndWhenTheScreenTurns() throws Exception {
        // the extras BaseActivity.showBarcodeScanner gives the camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("CAMERA_PHOTO_MODE", 3).putExtra("CAMERA_PROPERTIES", new CameraProperties(3));
        BitMatrix code = new MultiFormatWriter().encode("HELLO-2", BarcodeFormat.QR_CODE, 300, 300);

        ActivityController<CameraActivity> left = startCamera(intent);
        PreviewSession.callback = null; // only a session opened anew delivers frames
        left.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the camera reopens on the surface it kept
        idle("CameraBackground");
        preview(picture(code));
        assertEquals(1, shadowOf(left.get()).getResultCode());
        assertEquals("HELLO-2", shadowOf(left.get()).getResultIntent().getStringExtra("BarcodeId"));

        ActivityController<CameraActivity> turned = startCamera(intent).recreate();
        openPreview(turned.get());
        preview(picture(code));
        assertEquals(1, shadowOf(turned.get()).getResultCode());
    }

    private static ActivityController<CameraActivity> startCamera(Intent intent) {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        openPreview(camera.get());
        return camera;
    }

    /** The system reports the preview's surface, which opens the camera. */
    private static void openPreview(CameraActivity camera) {
        PreviewSession.callback = null;
        TextureView preview = camera.findViewById(R.id.previewWindow);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 480, 640);
        idle("CameraBackground");
    }

    /** The camera sees the picture and delivers a preview result; the checks it starts run through. */
    private static void preview(Bitmap picture) {
        PreviewView.seen = picture;
        ShadowSystemClock.advanceBy(Duration.ofMillis(400)); // the camera checks a preview frame at most every 400 ms
        PreviewSession.handler.post(() -> PreviewSession.callback.onCaptureCompleted(PreviewSession.session,
                PreviewSession.request, TotalCaptureResultBuilder.newBuilder().build()));
        idle("CameraBackground");
        idle("LightThread");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A picture: white, with the code's modules black in its middle. */
    private static Bitmap picture(BitMatrix code) {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    bitmap.setPixel(x + (600 - code.getWidth()) / 2, y + (800 - code.getHeight()) / 2, Color.BLACK);
                }
            }
        }
        return bitmap;
    }
}
