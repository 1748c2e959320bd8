// Stand-in for Sceneform (a renderer, not rebuilt here): the time of a rendered frame.
package com.google.ar.sceneform;

public class FrameTime {
    private final long _startNanos;
    private final long _deltaNanos;

    FrameTime(long startNanos, long deltaNanos) {
        _startNanos = startNanos;
        _deltaNanos = deltaNanos;
    }

    public float getStartSeconds() {
        return _startNanos / 1e9f;
    }

    public float getDeltaSeconds() {
        return _deltaNanos / 1e9f;
    }
}
