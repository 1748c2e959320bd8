/*
 * Tests barcode mode: the camera preview is faked through TestCamera's shadows, frames are fed in
 * as bitmaps, and the camera activity must finish with the decoded text as soon as one frame holds
 * a code. The first test runs from the page's JavaScript bridge through MainActivity to the camera
 * and back into the page's JavaScript, then leaves a scan with back. The second checks that
 * scanning still works after a pause and resume and after the activity is recreated. startCamera
 * opens the fake preview after setup, and picture draws a code into an otherwise blank frame.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pl.braralix.mobiledirect.html.JSBridgeCommon;
import pl.braralix.mobiledirect.ui.MainActivity;
import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})
public class BarcodeModeTest {

    @Before
    public void grantAndAddCamera() {
        // Permissions are granted and a back camera added before any activity is built in each
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        TestCamera.add("0", CameraCharacteristics.LENS_FACING_BACK);
    }

    @Test
    public void previewFramesAreScannedUntilACodeFinishesWithItAndThePageGetsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(pl.braralix.mobiledirect.R.id.md_web_view);
        JSBridgeCommon common = (JSBridgeCommon) shadowOf(webView).getJavascriptInterface("mdCommonImpl");
        // Each row holds the text, the format, the matrix width and height, and the format number
        // the result must carry.
        Object[][] codes = {{"HELLO-1", BarcodeFormat.QR_CODE, 300, 300, 256}, {"5901234123457", BarcodeFormat.EAN_13, 400, 150, 32}};
        // The function id starts at 5 and rises with each scan, so every JavaScript answer can be
        // matched to its call.
        int id = 5;
        for (Object[] code : codes) {
            common.openBarcodeScanner(id);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            CameraActivity camera = startCamera(started.intent).get();
            // Barcode mode hides the shutter.
            assertFalse(camera.findViewById(R.id.shutterButton).isShown());

            // A blank frame decodes nothing, so the activity keeps scanning.
            TestCamera.preview(picture(null));
            assertFalse(camera.isFinishing());
            TestCamera.preview(picture(new MultiFormatWriter().encode((String) code[0], (BarcodeFormat) code[1], (int) code[2], (int) code[3])));

            assertTrue(camera.isFinishing());
            // Result code 1 carries BarcodeId and BarcodeFormat; passed back to MainActivity with
            // the same code, it reaches the page as onFunctionResult with the id and the quoted
            // text once the looper is idle.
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
        // Leaving with back and no code finishes with result code 2.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        assertEquals(2, shadowOf(camera).getResultCode());
    }

    @Test
    public void scanningGoesOnWhenTheCameraIsReopenedAndWhenTheScreenTurns() throws Exception {
        // the extras BaseActivity.showBarcodeScanner gives the camera
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("CAMERA_PHOTO_MODE", 3).putExtra("CAMERA_PROPERTIES", new CameraProperties(3));
        // The same QR matrix is used for both camera instances below.
        BitMatrix code = new MultiFormatWriter().encode("HELLO-2", BarcodeFormat.QR_CODE, 300, 300);

        ActivityController<CameraActivity> left = startCamera(intent);
        // A pause and resume must leave the scanner able to decode once frames come again.
        left.pause().resume();
        TestCamera.reopen(); // only a session opened anew delivers frames
        TestCamera.preview(picture(code));
        assertEquals(1, shadowOf(left.get()).getResultCode());
        assertEquals("HELLO-2", shadowOf(left.get()).getResultIntent().getStringExtra("BarcodeId"));

        // recreate builds a new activity instance from the same intent; its preview is opened on
        // that instance, and it must still decode.
        ActivityController<CameraActivity> turned = startCamera(intent).recreate();
        TestCamera.openPreview(turned.get());
        TestCamera.preview(picture(code));
        assertEquals(1, shadowOf(turned.get()).getResultCode());
    }

    // setup runs the full lifecycle, then TestCamera.openPreview attaches the fake preview so
    // frames can be fed in.
    private static ActivityController<CameraActivity> startCamera(Intent intent) {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        TestCamera.openPreview(camera.get());
        return camera;
    }

    /** A picture: white, with the code's modules black in its middle. */
    private static Bitmap picture(BitMatrix code) {
        // Modules are centred by offsetting each by half the spare space: a 300 by 300 QR lands at
        // 150, 250 and a 400 by 150 EAN-13 at 100, 325. A null code leaves the frame blank, and
        // any code must fit within 600 by 800.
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
