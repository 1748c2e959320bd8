package pl.zallatia.camera.util

import android.util.Log

/**
 * Debug logging of the camera library: on when the "CameraDebug" log tag is loggable at DEBUG
 * (adb shell setprop log.tag.CameraDebug DEBUG); errors are always logged.
 */
object CameraDebug {
    fun isDebug(): Boolean = Log.isLoggable("CameraDebug", Log.DEBUG)

    fun logDebug(tag: String, message: String) {
        // The message string is built by the caller even when debug logging is off.
        if (isDebug()) Log.d(tag, message)
    }

    fun logException(tag: String, message: String) {
        Log.e(tag, message)
    }
}
