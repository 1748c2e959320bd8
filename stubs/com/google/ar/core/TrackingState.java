// Stand-in for ARCore (a device's AR service, not rebuilt here): tracking states.
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
