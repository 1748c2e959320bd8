/*
 * On the UI thread, stops the countdown, blocks touches on the window, takes the picture and then
 * cancels the picture timer.
 */
package pl.zallatia.camera.ui

internal class TakePictureRunnable(private val _takePictureTimerTask: TakePictureTimerTask) : Runnable {
    override fun run() {
        _takePictureTimerTask.activity.cancelCountDownTimer()
        _takePictureTimerTask.activity.windowTouchable(false)
        _takePictureTimerTask.activity.takePicture()
        _takePictureTimerTask.activity.cancelPictureTimer()
    }
}
