// Stand-in for ARCore (a device's AR service, not rebuilt here): a surface the device found; only
// a caller reports one (Session.addPlane). It spans the whole view.
package com.google.ar.core;

public class Plane implements Trackable {
    private TrackingState _trackingState = TrackingState.TRACKING;

    public TrackingState getTrackingState() {
        return _trackingState;
    }

    public void setTrackingState(TrackingState trackingState) {
        _trackingState = trackingState;
    }

    public boolean isPoseInPolygon(Pose pose) {
        // Always inside, unlike ARCore's polygon test.
        return true;
    }
}
