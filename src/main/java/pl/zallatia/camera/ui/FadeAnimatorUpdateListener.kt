/*
 * Maps each value of the countdown fade animator, which runs from 100 down to 0, onto the
 * countdown label's alpha by dividing by 100; for example, 50 gives 0.5.
 */
package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import pl.zallatia.camera.R

internal class FadeAnimatorUpdateListener(private val _updateCountDownRunnable: UpdateCountDownRunnable) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val value: Float = valueAnimator.animatedValue as Float
        _updateCountDownRunnable.activity.findViewById<Label>(R.id.countDownTextView).alpha = value / 100
    }
}
