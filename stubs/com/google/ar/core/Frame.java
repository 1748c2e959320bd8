// Stand-in for ARCore (a device's AR service, not rebuilt here): what the device saw at one
// update: the camera's tracking state, the planes reported since the last update, and hits of a tap
// on the tracked planes.
package com.google.ar.core;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Camera _camera;
    private final List<Plane> _planes;
    private final List<Plane> _updatedPlanes;

    Frame(TrackingState trackingState, List<Plane> planes, List<Plane> updatedPlanes) {
        _camera = new Camera(trackingState);
        _planes = planes;
        _updatedPlanes = updatedPlanes;
    }

    public Camera getCamera() {
        return _camera;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Plane plane : _updatedPlanes) {
            if (type.isInstance(plane)) result.add(type.cast(plane));
        }
        return result;
    }

    public List<HitResult> hitTest(MotionEvent motionEvent) {
        List<HitResult> hits = new ArrayList<>();
        if (_camera.getTrackingState() != TrackingState.TRACKING) return hits;
        for (Plane plane : _planes) {
            if (plane.getTrackingState() == TrackingState.TRACKING) {
                // The pose holds the tap's screen pixels, not a world point as in ARCore.
                hits.add(new HitResult(plane, new Pose(motionEvent.getX(), motionEvent.getY(), 0f)));
            }
        }
        return hits;
    }
}
