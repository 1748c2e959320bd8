/*
 * Wraps an inflated SeekBar and a percentage label in a ConstraintLayout that fades itself out
 * after four idle seconds. SeekBar events arrive here, update the label and are passed on to an
 * optional outside listener. Touching the bar cancels the pending hide, while releasing it or
 * making the view visible schedules the hide again. All hiding runs through one Handler runnable,
 * so cancelScheduledHiding runs before each reschedule to keep timers from stacking.
 */
package pl.zallatia.camera.basic.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.Label

class AutoHidingSeekBar(context: Context) : ConstraintLayout(context), SeekBar.OnSeekBarChangeListener {
    private var _seekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null
    private val hidingTimeOut = 4000L
    /**
     * Handler() binds to the Looper of the thread that builds the view, so the view must be
     * created on a thread that has one, normally the main thread.
     */
    private val _handler = Handler()
    private val _runnable: Runnable = object : Runnable {
        override fun run() {
            animate()
                .alpha(0f)
                .setDuration(1000)
                .setListener(object : AnimatorListenerAdapter() {
                    // The view becomes GONE only after the one-second fade ends, and that call
                    // goes through the setVisibility override without scheduling another hide.
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.GONE
                    }
                })
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.auto_hiding_seekbar, this, true)
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)
        // The hide timer starts as soon as the view is built, so the view disappears four seconds
        // later unless it is touched or shown again.
        _handler.postDelayed(_runnable, hidingTimeOut)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        cancelScheduledHiding()
        _seekBarChangeListener?.onStartTrackingTouch(seekBar)
        val label = findViewById<Label>(R.id.label)
        label.visibility = View.VISIBLE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        _seekBarChangeListener?.onStopTrackingTouch(seekBar)
        cancelScheduledHiding()
        _handler.postDelayed(_runnable, hidingTimeOut)
        val label = findViewById<Label>(R.id.label)
        label.visibility = View.INVISIBLE
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        _seekBarChangeListener?.onProgressChanged(seekBar, progress, fromUser)
        val str = "$progress%"
        val label = findViewById<Label>(R.id.label)
        label.text = str
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if(visibility == View.VISIBLE) {
            alpha = 1f
            val label = findViewById<Label>(R.id.label)
            // With the bar rotated 270 degrees the label turns 90, so 270 + 90 = 360 and its text
            // reads upright.
            label.rotation = if (rotation == 270f) 90f else 0f
            cancelScheduledHiding()
            _handler.postDelayed(_runnable, hidingTimeOut)
        }
    }

    fun setOnSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener?) {
        _seekBarChangeListener = l
    }

    fun setProgress(progress: Int) {
        val bar = findViewById<SeekBar>(R.id.seekBar)
        bar.progress = progress
    }

    private fun cancelScheduledHiding() {
        _handler.removeCallbacks(_runnable)
        // Clearing the listener before cancel() matters because cancel also triggers
        // onAnimationEnd, which would otherwise set GONE after an interrupted fade.
        animate().setListener(null).cancel()
    }

    override fun setRotation(rotation: Float) {
        super.setRotation(rotation)
        if(rotation == 270f) {
            val label = findViewById<Label>(R.id.label)
            label.rotation = 90f
            label.gravity = Gravity.CENTER
        }
        else if(rotation == 0f) {
            val label = findViewById<Label>(R.id.label)
            label.rotation = 0f
            // Angles other than 0 and 270 leave the label's rotation and gravity unchanged.
            label.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }
}
