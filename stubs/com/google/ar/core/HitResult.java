// Stand-in for ARCore (a device's AR service, not rebuilt here): where a tap meets a trackable.
package com.google.ar.core;

public class HitResult {
    private final Trackable _trackable;
    private final Pose _hitPose;

    HitResult(Trackable trackable, Pose hitPose) {
        _trackable = trackable;
        _hitPose = hitPose;
    }

    public Trackable getTrackable() {
        return _trackable;
    }

    public Pose getHitPose() {
        return _hitPose;
    }
}
