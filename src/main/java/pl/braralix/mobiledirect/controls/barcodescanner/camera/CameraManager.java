package pl.braralix.mobiledirect.controls.barcodescanner.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera on the preview surface and hands single preview frames to a handler.
 */
public final class CameraManager {
    private Camera _camera;
    private Camera.Size _previewSize;
    private Rect _framingRectInPreview;
    /**
     * True between startPreview and stopPreview; frame requests and stopPreview act only while it
     * is set.
     */
    private boolean _previewing;

    public CameraManager(Application application) {
    }

    /**
     * Opens the camera once; later calls only move the preview to the given surface.
     */
    public synchronized void openDriver(Context context, SurfaceHolder holder) throws IOException {
        if (_camera == null) {
            _camera = Camera.open();
            if (_camera == null) {
                throw new IOException("No camera");
            }
            // Read once, when the camera opens; frame messages and the framing square both use
            // this size.
            _previewSize = _camera.getParameters().getPreviewSize();
        }
        _camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (_camera != null) {
            // Stopping first also clears a pending one-shot frame request before the camera is
            // released.
            stopPreview();
            _camera.release();
            _camera = null;
            // Cleared so the square is computed again from the size of the next opened camera.
            _framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (_camera != null && !_previewing) {
            _camera.startPreview();
            _previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (_camera != null && _previewing) {
            // Drops a pending frame request so no frame reaches the handler after the preview
            // stops.
            _camera.setOneShotPreviewCallback(null);
            _camera.stopPreview();
            _previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message `what` with the frame's width and
     * height as arguments and the NV21 bytes as the object.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (_camera != null && _previewing) {
            // The size travels with the message because the decode thread needs it to read the
            // NV21 bytes.
            final int width = _previewSize.width;
            final int height = _previewSize.height;
            _camera.setOneShotPreviewCallback((data, camera) ->
                    handler.obtainMessage(what, width, height, data).sendToTarget());
        }
    }

    /**
     * The centred square of the preview frame in which codes are decoded, or null while the
     * camera is closed.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (_framingRectInPreview == null && _previewSize != null && _camera != null) {
            // For a 1280x720 preview the side is 720 and the square is (280, 0)-(1000, 720).
            int side = Math.min(_previewSize.width, _previewSize.height);
            int left = (_previewSize.width - side) / 2;
            int top = (_previewSize.height - side) / 2;
            _framingRectInPreview = new Rect(left, top, left + side, top + side);
        }
        return _framingRectInPreview;
    }
}
