package pl.zallatia.camera.ui;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

import pl.zallatia.camera.R;

/**
 * The device's cameras as CameraController2 reads them, with the preview it shows: tests that use
 * it add {@code @Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})}.
 */
public class TestCamera {

    /** The preview view shows what the camera sees: the test's picture. */
    @Implements(TextureView.class)
    public static class PreviewView extends ShadowTextureView {
        static Bitmap seen;

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            // Must have been set by preview() first. Scaling without filtering keeps a one-colour
            // picture one colour.
            return Bitmap.createScaledBitmap(seen, width, height, false);
        }
    }

    /**
     * The camera's session keeps the repeating preview request, whose results the test delivers, and
     * the last single capture it was asked for.
     */
    @Implements(CameraCaptureSessionImpl.class)
    public static class PreviewSession extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl self;
        static CameraCaptureSession session;
        static CaptureRequest request;
        static CameraCaptureSession.CaptureCallback callback;
        static Handler handler;
        static CaptureRequest captured;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Kept in static fields so the test can deliver results later; the last session to
            // start repeating wins.
            PreviewSession.session = self;
            PreviewSession.request = request;
            PreviewSession.callback = callback;
            PreviewSession.handler = handler;
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The capture is only recorded: no callback ever runs for it.
            captured = request;
            return 1;
        }

        /**
         * No-ops, so stopping the preview neither fails nor touches the kept request.
         */
        @Implementation
        protected void stopRepeating() {
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /**
     * The camera service: it opens the camera unless told a refusal, a CameraAccessException
     * reason it throws, or IN_USE, another app holding the camera, which it tells instead of the
     * opening.
     */
    @Implements(CameraManager.class)
    public static class Service extends ShadowCameraManager {
        static final int IN_USE = -1;
        static int refusal;
        @RealObject private CameraManager self;

        @Implementation
        protected void openCamera(String id, CameraDevice.StateCallback told, Handler handler) throws CameraAccessException {
            // A positive refusal is thrown as the exception's reason; 0 opens normally; IN_USE
            // wraps the callback.
            if (refusal > 0) throw new CameraAccessException(refusal);
            reflector(Opening.class, self).openCamera(id, refusal == 0 ? told : new CameraDevice.StateCallback() {
                // The device does open, but the camera is told ERROR_CAMERA_IN_USE instead.
                @Override public void onOpened(CameraDevice camera) { told.onError(camera, ERROR_CAMERA_IN_USE); }
                @Override public void onDisconnected(CameraDevice camera) { told.onDisconnected(camera); }
                @Override public void onError(CameraDevice camera, int error) { told.onError(camera, error); }
                @Override public void onClosed(CameraDevice camera) { told.onClosed(camera); }
            }, handler);
        }

        @ForType(CameraManager.class)
        interface Opening {
            @Direct
            void openCamera(String id, CameraDevice.StateCallback told, Handler handler) throws CameraAccessException;
        }
    }

    /** Adds a camera facing the given way; the back one has a flash. */
    static void add(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        boolean back = facing == CameraCharacteristics.LENS_FACING_BACK;
        camera.set(CameraCharacteristics.LENS_FACING, facing);
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back
                ? new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON});
        // Rotated 90°, so the 1600 × 1200 sensor reads as portrait.
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1600, 1200));
        camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* the camera HAL's JPEG */, new Size(1600, 1200)).addOutputSize(new Size(800, 600)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE))
                .addCamera(id, characteristics);
    }

    /** The system reports the preview's surface, which opens the camera. */
    static void openPreview(CameraActivity camera) {
        // Cleared so preview() cannot deliver to an earlier session's callback; it stays null
        // until the camera starts repeating again.
        PreviewSession.callback = null;
        TextureView preview = camera.findViewById(R.id.previewWindow);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        // A 480 × 640 portrait surface; reporting it starts the opening.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 480, 640);
        // The opening runs on the camera's thread and finishes only when its queue runs.
        idle("CameraBackground");
    }

    /** The camera, closed and opened again on the surface it kept (a new setting, another camera), opens. */
    static void reopen() {
        PreviewSession.callback = null;
        // Lets the main thread's delayed reopening run before the camera thread is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle("CameraBackground");
    }

    /** The camera sees the picture and delivers a preview result; the checks it starts run through. */
    static void preview(Bitmap picture) {
        PreviewView.seen = picture;
        ShadowSystemClock.advanceBy(Duration.ofMillis(400)); // the camera checks a preview frame at most every 400 ms
        // Posted on the session's handler, the thread the camera expects results on.
        PreviewSession.handler.post(() -> PreviewSession.callback.onCaptureCompleted(PreviewSession.session,
                PreviewSession.request, TotalCaptureResultBuilder.newBuilder().build()));
        idle("CameraBackground");
        // Drains the light check's thread, then the main thread for the results it posts.
        idle("LightThread");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the live thread of that name has queued. */
    public static void idle(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have ended are skipped.
            if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
