// Stand-in for ARCore (a device's AR service, not rebuilt here): something the device tracks.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
