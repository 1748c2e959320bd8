// Stand-in for ARCore (a device's AR service, not rebuilt here): a fixed point in the world.
package com.google.ar.core;

public class Anchor {
    private final Pose _pose;

    Anchor(Pose pose) {
        _pose = pose;
    }

    public Pose getPose() {
        return _pose;
    }
}
