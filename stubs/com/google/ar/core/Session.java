// Stand-in for ARCore (a device's AR service, not rebuilt here): the device's cameras come from the
// CameraManager; its tracking state and the planes it finds come only from a caller
// (setTrackingState, addPlane).
package com.google.ar.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private final List<CameraConfig> _cameraConfigs = new ArrayList<>();
    private final Config _config = new Config(this);
    private CameraConfig _cameraConfig;
    /**
     * Stays PAUSED until a caller sets it; ARCore tracks on its own.
     */
    private TrackingState _trackingState = TrackingState.PAUSED;
    private final List<Plane> _planes = new ArrayList<>();
    private final List<Plane> _updatedPlanes = new ArrayList<>();

    public Session(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String cameraId : manager.getCameraIdList()) {
            _cameraConfigs.add(new CameraConfig(cameraId));
        }
    }

    public List<CameraConfig> getSupportedCameraConfigs() {
        return _cameraConfigs;
    }

    public CameraConfig getCameraConfig() {
        return _cameraConfig;
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        _cameraConfig = cameraConfig;
    }

    public void getConfig(Config config) {
        config.copyFrom(_config);
    }

    public void configure(Config config) {
        _config.copyFrom(config);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }

    public synchronized void setTrackingState(TrackingState trackingState) {
        _trackingState = trackingState;
    }

    public synchronized Plane addPlane() {
        Plane plane = new Plane();
        _planes.add(plane);
        _updatedPlanes.add(plane);
        return plane;
    }

    /** The frame of this moment; planes added since the last update count as updated in it. */
    public synchronized Frame update() {
        // Returns at once and needs no resume, unlike ARCore's update.
        Frame frame = new Frame(_trackingState, new ArrayList<>(_planes), new ArrayList<>(_updatedPlanes));
        _updatedPlanes.clear();
        return frame;
    }
}
