/*
 * Builds the overlap photos on whatever thread runs it, then posts OverlapUpdateRunnable so the
 * views refresh on the UI thread.
 */
package pl.zallatia.camera.ui

import pl.zallatia.camera.util.CameraDebug

internal class OverlapRunnable(val activity: CameraActivity) : Runnable {
    override fun run() {
        CameraDebug.logDebug("CameraActivity", "_overlapRunnable")
        activity.createOverlapPhotos()
        activity.runOnUiThread(OverlapUpdateRunnable(this))
    }
}
