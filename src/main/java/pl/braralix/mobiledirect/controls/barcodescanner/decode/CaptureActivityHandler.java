/*
 * Runs a decode loop that handles one frame at a time between the camera and a ZXing reader. The
 * camera sends each requested preview frame to a handler on a background thread. That handler
 * decodes the centred framing square and posts DECODE_SUCCEEDED or DECODE_FAILED back to this
 * handler on the main looper. Each failure asks for exactly one more frame. A success clears the
 * running flag and gives the activity the result and a thumbnail. quitSynchronously ends the loop
 * from outside.
 */
package pl.braralix.mobiledirect.controls.barcodescanner.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import pl.braralix.mobiledirect.controls.barcodescanner.ICaptureActivity;
import pl.braralix.mobiledirect.controls.barcodescanner.camera.CameraManager;
import pl.braralix.mobiledirect.controls.barcodescanner.view.ViewfinderResultPointCallback;

/**
 * Runs the scan on the UI thread's side: asks the camera for preview frames, decodes each on a
 * background thread with ZXing and hands a found code to the activity; a frame without a code
 * asks for the next one.
 */
public final class CaptureActivityHandler extends Handler {
    /**
     * DECODE goes to the decode thread's handler, and the two result codes come back to this one.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final ICaptureActivity _activity;
    private final CameraManager _cameraManager;
    private final MultiFormatReader _reader;
    private final HandlerThread _decodeThread;
    private final Handler _decodeHandler;
    /**
     * Cleared on success or quit; while it is false, results that still arrive are dropped.
     */
    private boolean _running;

    /**
     * Null or empty formats decode every format ZXing knows; characterSet may be null.
     */
    public CaptureActivityHandler(ICaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet, CameraManager cameraManager) {
        // Bound to the main looper whatever thread builds it, so handleMessage and the activity
        // callbacks run on the UI thread.
        super(Looper.getMainLooper());
        _activity = activity;
        _cameraManager = cameraManager;

        // An empty hint map keeps ZXing's defaults; the result point callback lets the viewfinder
        // draw the points found while decoding.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(activity.getViewfinderView()));
        // The reader is used only from decode, which runs only on the decode thread.
        _reader = new MultiFormatReader();
        _reader.setHints(hints);

        _decodeThread = new HandlerThread("BarcodeDecode");
        _decodeThread.start();
        // Frames come from the camera's one-shot callback, with width in arg1, height in arg2 and
        // the bytes in obj; returning true marks every message as handled.
        _decodeHandler = new Handler(_decodeThread.getLooper(), message -> {
            if (message.what == DECODE) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
            return true;
        });

        // Starts the loop by turning the preview on and asking for the first frame; later requests
        // come only from DECODE_FAILED.
        _running = true;
        _cameraManager.startPreview();
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (!_running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // Cleared before calling the activity, and no new frame is requested here, so scanning
            // stops with this result.
            _running = false;
            _activity.handleDecode((Result) message.obj, message.getData().getParcelable("barcode_bitmap"));
        } else if (message.what == DECODE_FAILED) {
            requestFrame();
        }
    }

    /**
     * Stops the preview and waits for the decode thread to end, so no frame is handled after.
     */
    public void quitSynchronously() {
        // Cleared first, so results already queued or posted while the thread winds down are
        // dropped by handleMessage.
        _running = false;
        _cameraManager.stopPreview();
        // quit drops pending DECODE messages, and join waits at most 500 ms for a decode under
        // way; an interrupt is set again on the thread so it is not lost.
        _decodeThread.quit();
        try {
            _decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Removes results the decode thread posted before it ended.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * Asks for one more frame and redraws the viewfinder on each attempt.
     */
    private void requestFrame() {
        _cameraManager.requestPreviewFrame(_decodeHandler, DECODE);
        _activity.drawViewfinder();
    }

    private void decode(byte[] data, int width, int height) {
        // Null while the camera is closed, in which case the frame counts as failed.
        Rect rect = _cameraManager.getFramingRectInPreview();
        Result result = null;

        if (rect != null) {
            // Cuts the framing square out of the frame's luminance plane without mirroring it; for
            // example, a 640x480 frame gives a 480x480 square at left 80, top 0.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
            try {
                result = _reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                // Runs after every attempt, whether a code was found or not, so reader state from
                // this frame does not carry into the next.
                _reader.reset();
            }

            if (result != null) {
                Message message = obtainMessage(DECODE_SUCCEEDED, result);
                // The thumbnail of the cropped square goes in the message's Bundle under
                // barcode_bitmap, where handleMessage reads it.
                Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                message.getData().putParcelable("barcode_bitmap", barcode);
                message.sendToTarget();
                return;
            }
        }

        // With no framing rect or no code, the main thread answers by asking for the next frame.
        obtainMessage(DECODE_FAILED).sendToTarget();
    }
}
