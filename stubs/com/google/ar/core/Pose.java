// Stand-in for ARCore (a device's AR service, not rebuilt here): a position in the world.
package com.google.ar.core;

public class Pose {
    private final float[] _translation;

    public Pose(float x, float y, float z) {
        _translation = new float[]{x, y, z};
    }

    public float tx() {
        return _translation[0];
    }

    public float ty() {
        return _translation[1];
    }

    public float tz() {
        return _translation[2];
    }
}
