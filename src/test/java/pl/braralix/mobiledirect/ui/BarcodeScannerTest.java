/*
 * Tests barcode scanning along two paths: the page bridge, where MainActivity launches the camera
 * library in scan mode and turns its result into a page callback, and BarcodeScannerActivity fed
 * synthetic NV21 preview frames through Robolectric's camera. frame() paints an encoded code into
 * a blank frame, and preview() delivers it and waits for the decode thread and the main looper. A
 * last test checks how QRCodeUtils matches codes against field templates.
 */
package pl.braralix.mobiledirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.controls.barcodescanner.util.QRCodeUtils;
import pl.braralix.mobiledirect.html.JSBridgeCommon;
import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ui.TestCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    private static final int WIDTH = 640, HEIGHT = 480; // Robolectric's camera preview size

    @Before
    public void grant() {
        // Grants the permissions before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void pageGetsTheScannedTextAndNothingWhenTheScanEndsOtherwise() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.md_web_view);
        JSBridgeCommon common = (JSBridgeCommon) shadowOf(webView).getJavascriptInterface("mdCommonImpl");
        // Each pair is a callback id and the text the scanner returns for it.
        String[][] codes = {{"5", "HELLO-1"}, {"6", "5901234123457"}};
        for (String[] code : codes) {
            common.openBarcodeScanner(Integer.parseInt(code[0]));
            ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("pl.zallatia.camera.ui.CameraActivity", scanner.intent.getComponent().getClassName());
            // The launch must use request code 666 and photo mode 3, both as an extra and inside
            // the CameraProperties.
            assertEquals(666, scanner.requestCode);
            assertEquals(3, scanner.intent.getIntExtra("CAMERA_PHOTO_MODE", -1));
            assertEquals(3, ((CameraProperties) scanner.intent.getParcelableExtra("CAMERA_PROPERTIES")).getPhotoMode());
            // Result code 1 with a BarcodeId is the success answer; the page gets the text as that
            // callback's result, e.g. onFunctionResult(5,"HELLO-1",false,null,false).
            shadowOf(activity).receiveResult(scanner.intent, 1, new Intent().putExtra("BarcodeId", code[1]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:mobileDirect.onFunctionResult(" + code[0] + ",\"" + code[1] + "\",false,null,false)",
                    shadowOf(webView).getLastEvaluatedJavascript());
        }

        common.openBarcodeScanner(7);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Result code 2 and RESULT_OK (-1) are not the success code, so neither 7 nor 8 reaches
        // the page and the last script is still the one for 6.
        shadowOf(activity).receiveResult(scanner, 2, new Intent().putExtra("BarcodeId", "ignored"));
        common.openBarcodeScanner(8);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("BarcodeId", "ignored"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("javascript:mobileDirect.onFunctionResult(6,"));
    }

    @Test
    public void oldDeviceScannerDecodesPreviewFramesUntilItFindsACode() throws Exception {
        // Text, format and the size of the rendered matrix; both codes must fit in the 640x480
        // frame.
        Object[][] codes = {{"HELLO-1", BarcodeFormat.QR_CODE, 300, 300}, {"5901234123457", BarcodeFormat.EAN_13, 400, 150}};
        for (Object[] code : codes) {
            BarcodeScannerActivity scanner = startScanner();
            // Reads the camera manager's private _camera field to reach the camera the shadow
            // controls.
            Camera camera = ReflectionHelpers.getField(scanner.getCameraManager(), "_camera");
            assertTrue(shadowOf(camera).isPreviewing());
            assertEquals(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder(), shadowOf(camera).getPreviewDisplay());

            // A frame with no code decodes to nothing, so the scanner keeps running.
            preview(camera, frame(null));
            assertFalse(scanner.isFinishing());

            BitMatrix matrix = new MultiFormatWriter().encode((String) code[0], (BarcodeFormat) code[1], (int) code[2], (int) code[3]);
            preview(camera, frame(matrix));
            // A found code finishes with result code 1, text and format as extras, and a released
            // camera.
            assertTrue(scanner.isFinishing());
            assertEquals(1, shadowOf(scanner).getResultCode());
            Intent result = shadowOf(scanner).getResultIntent();
            assertEquals(code[0], result.getStringExtra("BarcodeId"));
            assertEquals(code[1], result.getSerializableExtra("BarcodeFormat"));
            assertTrue(shadowOf(camera).isReleased());
        }

        // A fresh scanner shows the hint, and Back finishes it with result code 2, which the
        // bridge test treats as no result.
        BarcodeScannerActivity scanner = startScanner();
        assertEquals("Place the code inside the frame to scan it.", ((TextView) scanner.findViewById(R.id.information_view)).getText().toString());
        scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(scanner.isFinishing());
        assertEquals(2, shadowOf(scanner).getResultCode());
    }

    @Test
    public void codeMatchesItsConfigurationWithEveryField() {
        String configuration = "id:<A>|name:<B>";
        // Every field of the configuration must be present in the code, so id:7 alone fails; the
        // value at placeholder B of id:7|name:Bob is Bob.
        assertTrue(QRCodeUtils.isCodeCorrect("id:7|name:Bob", configuration));
        assertEquals("Bob", QRCodeUtils.getValueByTag("id:7|name:Bob", configuration, "B"));
        assertFalse(QRCodeUtils.isCodeCorrect("id:7", configuration));
        // Literal text around a placeholder, here with a plus sign and a space, is matched as it
        // stands.
        assertTrue(QRCodeUtils.isCodeCorrect("tel:+48 600", "tel:+48 <N>"));
    }

    private static BarcodeScannerActivity startScanner() {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        // Robolectric makes no surfaces; the system would report the preview's surface here.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
        return scanner;
    }

    /** An NV21 preview frame: white, with the code's modules black in its middle, and grey colour planes. */
    private static byte[] frame(BitMatrix code) {
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter resolution
        // each, 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the frame starts as a blank white
        // picture.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        // The null check sits in the loop condition, so frame(null) returns the blank frame.
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each black module is offset to centre the code: a 300x300 QR starts at row
                    // (480-300)/2 = 90 and column (640-300)/2 = 170.
                    frame[(y + (HEIGHT - code.getHeight()) / 2) * WIDTH + x + (WIDTH - code.getWidth()) / 2] = 0;
                }
            }
        }
        return frame;
    }

    /** Delivers the frame and waits until the decode thread has handled it and its answer reached the screen. */
    private static void preview(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        camera.setOneShotPreviewCallback(null); // a one-shot callback gets one frame; the scanner asks again for more
        TestCamera.idle("BarcodeDecode");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
