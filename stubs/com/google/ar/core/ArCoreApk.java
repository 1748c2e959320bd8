// Stand-in for ARCore (a device's AR service, not rebuilt here): the device says AR is supported.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        // Fixed answer; ARCore checks the device.
        return Availability.SUPPORTED_INSTALLED;
    }

    public enum Availability {
        SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return false;
        }

        public boolean isSupported() {
            return true;
        }
    }
}
