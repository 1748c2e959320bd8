/*
 * Full-screen camera scanner that decodes a barcode from the live preview and returns it to the
 * calling activity. onResume creates the CameraManager on first use and then either opens the
 * camera at once, when the preview surface already exists, or waits for surfaceCreated. initCamera
 * opens the driver and starts a CaptureActivityHandler only when the camera permission is granted.
 * A decode arrives in handleDecode, which stops the camera through onPause, puts the text and
 * format into the result and finishes. hasSurface, handler and inScanMode are shared by the
 * lifecycle methods, the surface callbacks and the back key.
 */
package pl.braralix.mobiledirect.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.Collection;

import pl.zallatia.camera.util.Constants;
import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.controls.barcodescanner.ICaptureActivity;
import pl.braralix.mobiledirect.controls.barcodescanner.camera.CameraManager;
import pl.braralix.mobiledirect.controls.barcodescanner.decode.CaptureActivityHandler;
import pl.braralix.mobiledirect.controls.barcodescanner.view.ViewfinderView;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.SpannableTextUtils;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class BarcodeScannerActivity extends BaseActivity
        implements SurfaceHolder.Callback, ICaptureActivity {

    protected Collection<BarcodeFormat> decodeFormats;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume can open the
     * camera immediately or must wait for the surface callback.
     */
    protected boolean hasSurface;
    /**
     * Non-null only while scanning. onPause quits and clears it, so the next initCamera builds a
     * fresh one.
     */
    protected CaptureActivityHandler handler;
    protected ViewfinderView viewfinderView;

    private SurfaceView surfaceView;

    protected CameraManager cameraManager;
    /**
     * Set by initCamera and cleared by onPause. The back key finishes the activity when it is true
     * and restarts scanning when it is false.
     */
    private boolean inScanMode;

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * The viewfinder is marked successful, and onPause then closes the camera so no further frames
     * are processed before finish. The display form of the parsed result becomes the BarcodeId
     * extra; for a plain text code this is its text. The format is added as the BarcodeFormat enum
     * value.
     */
    public void handleDecode(Result result, Bitmap barcode) {

        viewfinderView.setOk(true);
        onPause();
        ParsedResult parsedResult = ResultParser.parseResult(result);
        String barcodeId = parsedResult.getDisplayResult();
        BarcodeFormat format = result.getBarcodeFormat();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("BarcodeId", barcodeId);
        resultIntent.putExtra("BarcodeFormat", format);
        // RESULT_CODE_FOUND means a barcode was read; onResume sets RESULT_CODE_NOT_FOUND
        // beforehand, so leaving without a scan returns that.
        setResult(Constants.RESULT_CODE_FOUND, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status and navigation bars are styled before the layout is set.
        setStyle();
        try {
            setContentView(R.layout.barcode_scanner);

            // Keeps the screen on while the preview runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.background));

            surfaceView = findViewById(R.id.preview_view);
            viewfinderView = findViewById(R.id.viewfinder_view);
            TextView informationView = findViewById(R.id.information_view);

            int color = getResources().getColor(R.color.blue_text);
            // The hint is built from three strings. The middle one is bold, colored and at size
            // 12, matching the text size of 12 set on the view below.
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            ssb.append(getResources().getString(R.string.scanner_info1));
            ssb.append(SpannableTextUtils.createFormatedText(getResources().getString(R.string.scanner_info2), color, 12f, Typeface.BOLD));
            ssb.append(getResources().getString(R.string.scanner_info3));

            informationView.setText(ssb);
            informationView.setTextSize(12);

            handler = null;
            hasSurface = false;
        } catch (Exception e) {
            CrashlyticsManager.logException(e);
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_FOCUS) || (keyCode == KeyEvent.KEYCODE_CAMERA)) {
            // Handle these events so they don't launch the Camera app
            return true;
        }
        // Back while scanning leaves the activity. After a pause, it calls onResume instead, which
        // reopens the camera.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inScanMode) {
                finish();
            } else onResume();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setOnPermissionRequest(OnPermissionRequest permissionRequest) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // This guard keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            // initCamera runs before the permission check, so on a first run without permission
            // the camera stays closed here.
            initCamera(this, holder);
            PermissionManager.getInstance().checkPermissions(this, Manifest.permission.CAMERA);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Makes the next onResume wait for a new surface instead of using the destroyed one.
        hasSurface = false;
    }

    protected void initCamera(Context context, SurfaceHolder surfaceHolder) {

        try {

            // Without the camera permission neither the driver nor the handler starts, yet
            // inScanMode still becomes true below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraManager.openDriver(context, surfaceHolder);
                // A running handler is reused, so a second call does not create another one.
                if (handler == null) {
                    handler = new CaptureActivityHandler(this, decodeFormats, null, cameraManager);
                }
            }

            inScanMode = true;
        } catch (Exception e) {
            CrashlyticsManager.logException(e);
        }
    }

    protected void onPause() {
        super.onPause();

        // The handler is quit and dropped before the camera driver is closed, so the next
        // initCamera creates a new handler.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
        viewfinderView.setEnabled(false);
        inScanMode = false;
        // Without a surface, the activity removes itself as a callback. onResume adds it again and
        // then waits for surfaceCreated.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setResult(Constants.RESULT_CODE_NOT_FOUND);

        // Created once, on the first resume after the views exist, from the application context.
        // The same instance is shared with the viewfinder.
        if (cameraManager == null) {
            this.cameraManager = new CameraManager(getApplication());
            viewfinderView.setCameraManager(cameraManager);
        }

        // Clears the success mark set by handleDecode and re-enables the viewfinder.
        viewfinderView.setOk(false);
        viewfinderView.setEnabled(true);

        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface survived the pause, the camera reopens now; otherwise opening waits for
        // surfaceCreated. The push-buffers type is ignored from Android 3.0 on, where it is set
        // automatically.
        if (hasSurface) {
            initCamera(this, surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }
}
