// Stand-in for ARCore (a device's AR service, not rebuilt here): the device's camera in a frame.
package com.google.ar.core;

public class Camera {
    private final TrackingState _trackingState;

    Camera(TrackingState trackingState) {
        _trackingState = trackingState;
    }

    public TrackingState getTrackingState() {
        return _trackingState;
    }
}
