package pl.braralix.mobiledirect.controls.barcodescanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

import pl.braralix.mobiledirect.controls.barcodescanner.camera.CameraManager;
import pl.braralix.mobiledirect.controls.barcodescanner.view.ViewfinderView;

/**
 * The screen that scans: it owns the camera and the viewfinder and takes the decoded result.
 */
public interface ICaptureActivity {
    void drawViewfinder();

    CameraManager getCameraManager();

    Handler getHandler();

    ViewfinderView getViewfinderView();

    /**
     * Called on the main looper at most once per CaptureActivityHandler, with the found code and a
     * thumbnail of the framing square.
     */
    void handleDecode(Result result, Bitmap barcode);
}
