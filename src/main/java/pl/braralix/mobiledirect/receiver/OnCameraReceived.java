package pl.braralix.mobiledirect.receiver;

import androidx.annotation.Nullable;

import java.io.IOException;

import pl.zallatia.camera.util.PhotoData;

/**
 * Callback for camera results relayed by CameraReceiver.
 */
public interface OnCameraReceived {
    /**
     * data may be null when the intent carried no photo; implementations may throw IOException,
     * which the receiver logs.
     */
    void onCameraReceived(int action, @Nullable PhotoData data, int callId) throws IOException;
}
