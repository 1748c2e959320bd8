// Stand-in for ARCore (a device's AR service, not rebuilt here): one of the device's cameras.
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    private final String _cameraId;
    /**
     * The same size for every camera, unlike ARCore.
     */
    private final Size _size = new Size(1280, 960);

    CameraConfig(String cameraId) {
        _cameraId = cameraId;
    }

    public String getCameraId() {
        return _cameraId;
    }

    public Size getTextureSize() {
        return _size;
    }

    public Size getImageSize() {
        return _size;
    }

    public String getFacingDirection() {
        return "BACK";
    }
}
