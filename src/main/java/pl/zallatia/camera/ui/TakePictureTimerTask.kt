/*
 * Runs on the Timer's thread and hands the capture to TakePictureRunnable on the UI thread.
 */
package pl.zallatia.camera.ui

import java.util.TimerTask

internal class TakePictureTimerTask(val activity: CameraActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(TakePictureRunnable(this))
    }
}
