/*
 * Shows the remaining whole seconds and starts a 750 ms linear fade of the label from opaque to
 * invisible on each tick, reusing one animator kept on the activity.
 */
package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug

internal class UpdateCountDownRunnable(val activity: CameraActivity, private val _remainingTime: Long) : Runnable {
    override fun run() {        
        CameraDebug.logDebug("CameraActivity", "updateCountDownView remainingTime= $_remainingTime")
        activity.findViewById<Label>(R.id.countDownTextView).visibility = View.VISIBLE
        // Integer division drops the remainder; for example, 2999 ms shows 2.
        activity.findViewById<Label>(R.id.countDownTextView).text = (_remainingTime / 1000).toString()

        // A fade still running from the previous tick is cancelled before the new one starts.
        if (activity._fadeAnimator == null)
            activity._fadeAnimator = ValueAnimator.ofFloat(100f, 0f)
        else
            activity._fadeAnimator?.cancel()

        // Each run's listener replaces the one before, so listeners don't pile up across ticks.
        activity._fadeAnimator?.removeAllUpdateListeners()
        activity._fadeAnimator?.addUpdateListener(FadeAnimatorUpdateListener(this))
        activity._fadeAnimator?.interpolator = LinearInterpolator()
        activity._fadeAnimator?.duration = 750
        activity._fadeAnimator?.start()
    }
}
