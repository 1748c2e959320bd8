package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import java.util.Timer
import java.util.TimerTask
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.R
import pl.zallatia.camera.SensorDataReceiver
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus
import pl.zallatia.camera.util.photoServices.PhotoProblems

class CameraActivity : AppCompatActivity(), ICameraActivity,
    ActivityCompat.OnRequestPermissionsResultCallback {
    companion object {
        private const val TAG = "CameraActivity"
    }

    private val _takePictureTimer: Timer = Timer()
    private var _takePictureTimerTask: TimerTask? = null
    private var _countDownTimerTask: TimerTask? = null
    private val _countDownTimer: Timer = Timer()
    private lateinit var _sensorDataReceiver: SensorDataReceiver
    private var _timerRunning: Boolean = false
    private var _settingDrawerOpen: Boolean = false
    private var _topBarHeight: Float = 0.0f
    private var _topDrawerStartY = 0.0f
    private var _angleStart: Float = 0.0f
    private var _fadeAnimator: ValueAnimator? = null
    private var _deviceOrientation: Int = 0
    private var _isTablet: Boolean = false

    /**
     * Show or hide the wrong orientation warning and update the handle and shutter buttons
     */
    fun setWrongOrientation(wrongOrientation: Boolean) {
        findViewById<HelperLayout>(R.id.helperLayout).setWrongOrientation(wrongOrientation)
        if (wrongOrientation) {
            findViewById<ImageView>(R.id.wrongOrientationIcon).visibility = View.VISIBLE
            findViewById<Label>(R.id.wrongOrientationTextView).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.wrongOrientationIcon).visibility = View.GONE
            findViewById<Label>(R.id.wrongOrientationTextView).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.handleButton).isEnabled = !wrongOrientation
        // The shutter needs both a correct orientation and canTakePicture(). Its alpha follows the
        // same condition, so enabled and dimmed states stay in step.
        findViewById<ImageButton>(R.id.shutterButton).isEnabled = !wrongOrientation && canTakePicture()
        findViewById<ImageButton>(R.id.shutterButton).alpha =
            if (!wrongOrientation && canTakePicture()) 1f else 0.25f
        if (wrongOrientation) {
            findViewById<ImageView>(R.id.handleButton).alpha = 0.25f
        } else {
            findViewById<ImageView>(R.id.handleButton).alpha = 1f
        }
    }

    /**
     * Open/Close drawer updating handle button state and drawer animation
     */
    private fun openOrCloseToDrawer() {
        _settingDrawerOpen = !_settingDrawerOpen

        // Start and end values mirror each other between calls. With _topBarHeight 100 and
        // _topDrawerStartY 0, the drawer animates 0 to -100. Line 109 then sets _topDrawerStartY
        // to 100, so the next call animates -100 back to 0.
        val topAnimation = ValueAnimator.ofFloat(-_topDrawerStartY, _topDrawerStartY - _topBarHeight)
        topAnimation.addUpdateListener { animation ->
            val position = animation.animatedValue as Float
            // On tablets the drawer view itself is rotated, so the slide runs along the axis
            // matching that rotation. The offsets keep it anchored to the matching screen edge.
            // Only exact 90, 180 and 270 get special handling. Any other value uses plain vertical
            // movement.
            if (_isTablet) {
                val rotation = findViewById<ConstraintLayout>(R.id.settingsDrawer).rotation
                when (rotation) {
                    90.0f -> findViewById<ConstraintLayout>(R.id.settingsDrawer).translationX =
                        (findViewById<ConstraintLayout>(R.id.mainLayout).width / 2.0f - _topBarHeight) - position
                    180.0f -> findViewById<ConstraintLayout>(R.id.settingsDrawer).translationY =
                        (findViewById<ConstraintLayout>(R.id.mainLayout).height - 2 * _topBarHeight) - position
                    270.0f -> findViewById<ConstraintLayout>(R.id.settingsDrawer).translationX =
                        (-findViewById<ConstraintLayout>(R.id.mainLayout).width / 2.0f + _topBarHeight) + position
                    else -> findViewById<ConstraintLayout>(R.id.settingsDrawer).translationY = position
                }
            } else {
                findViewById<ConstraintLayout>(R.id.settingsDrawer).translationY = position
            }
        }
        topAnimation.interpolator = LinearInterpolator()
        topAnimation.duration = 150

        val arrowAnimation = ValueAnimator.ofFloat(_angleStart, 180.0f - _angleStart)
        arrowAnimation.addUpdateListener { animation ->
            val angle = animation.animatedValue as Float
            findViewById<ImageView>(R.id.handleButton).rotation = angle
            // Maps the arrow angle to an alpha: 0° gives 1 (drawer closed, buttons fully shown)
            // and 180° gives 0 (drawer open, buttons hidden).
            val buttonScale = (180f - angle) / 180f
            findViewById<Button>(R.id.cancelButton).alpha = buttonScale
            finishAndCloseButtonUpdate(buttonScale)
        }
        arrowAnimation.interpolator = LinearInterpolator()
        arrowAnimation.duration = 150
        topAnimation.start()
        arrowAnimation.start()
        // Flip the stored start values after starting the animators so the next call plays the
        // opposite direction. Moving this above the start calls would run the animation backwards.
        _topDrawerStartY = _topBarHeight - _topDrawerStartY
        // Toggles between 0 and 180, paired with line 109, so the arrow rotates 0→180 on opening
        // and 180→0 on closing.
        _angleStart = 180f - _angleStart
        // Cancel is only clickable while the drawer is closed, matching its alpha fading to 0 as
        // the drawer opens.
        findViewById<Button>(R.id.cancelButton).isEnabled = !_settingDrawerOpen
    }

    fun closeDrawer() {
        // Only toggles when the drawer is open. Calling openOrCloseToDrawer directly would open a
        // closed drawer.
        if (_settingDrawerOpen) {
            openOrCloseToDrawer()
        }
    }

    /**
     * Open PhotoReviewActivity with the current camera properties
     */
    private fun showPhotoPreviewActivity() {
        runOnUiThread {
            val photoReviewIntent = Intent(this, PhotoReviewActivity::class.java)
            photoReviewIntent.putExtra(Constants.EXTRA_CAMERA_PROPERTIES, cameraProperties)
            this.startActivityForResult(photoReviewIntent, Constants.PHOTO_PREVIEW_ACTIVITY_CODE)
        }
    }
    /**
     * Open PhotoReviewActivity when problems with taking photo
     */
    fun showErrorWithPhotoPreviewActivity(photoProblems: PhotoProblems) {
        runOnUiThread {
            val photoReviewIntent = Intent(this, PhotoReviewActivity::class.java)
            photoReviewIntent.putExtra(Constants.EXTRA_CAMERA_PROPERTIES, cameraProperties)
            photoReviewIntent.putExtra(Constants.EXTRA_PHOTO_PROBLEMS, photoProblems)
            this.startActivityForResult(photoReviewIntent, Constants.PHOTO_PREVIEW_ACTIVITY_CODE)
        }
    }

    /**
     * Start photo gallery activity
     *
     * @param isReview whether the gallery is opened for review
     */
    private fun showGalleryActivity(isReview: Boolean) {
        runOnUiThread {
            val galleryActivityIntent = Intent(this, GalleryActivity::class.java)
            galleryActivityIntent.putExtra(Constants.EXTRA_CAMERA_PROPERTIES, cameraProperties)
            if (isReview) {
                // For review, the gallery is started with FLAG_ACTIVITY_PREVIOUS_IS_TOP, so this
                // activity is not treated as the top one when the gallery is delivered.
                galleryActivityIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            }
            this.startActivity(galleryActivityIntent)
        }
    }

    /**
     * Take picture
     */
    fun takePicture() {
        CameraDebug.logDebug(TAG, "takePicture")

        // Movement tracking stops only outside review, with sceneLayout -1, once at least two
        // photos are already held.
        if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId
            && cameraProperties.sceneLayout == -1 && PhotoHolder.INSTANCE.photosCount() >= 2
        ) {
            _sensorDataReceiver.stopMovementTracking()
        }

        val camerFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        camerFragment.takePicture(_deviceOrientation)
    }

    private fun shutterClicked() {
        closeDrawer()
        val cameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        if (cameraFragment.isCameraOpen) {
            // In timer mode a second shutter press while the countdown runs cancels both timers
            // and restores touch instead of starting another countdown.
            if (cameraProperties.timerMode == 3) {
                if (_timerRunning) {
                    cancelCountDownTimer()
                    cancelPictureTimer()
                    windowTouchable(true)
                } else {
                    takePictureOnTimer()
                }
            } else {
                // Block touches for the duration of the capture. Except in photo mode 4, touch
                // stays blocked after this method until windowTouchable(true) is called elsewhere.
                windowTouchable(false)
                takePicture()
                // Photo mode 4 gives touch back right away instead of waiting.
                if (cameraProperties.photoMode == 4) {
                    windowTouchable(true)
                }
            }
        }
    }

    private fun shutterLongClicked(): Boolean {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, Constants.PHOTO_CHOSEN_ACTIVITY_CODE)
        // Returning true consumes the long press so it does not also fire the normal shutter
        // click.
        return true
    }

    /**
     * Prevent window click if necessary
     *
     * @param touchable whether the window accepts touches
     */
    fun windowTouchable(touchable: Boolean) {
        CameraDebug.logDebug(TAG, "windowTouchable touchable: $touchable")
        if (touchable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // When touch is restored, the shutter alpha goes back to what canTakePicture() allows
            // rather than always full opacity.
            findViewById<ImageButton>(R.id.shutterButton).alpha = if (canTakePicture()) 1f else 0.25f
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            findViewById<ImageButton>(R.id.shutterButton).alpha = 0.25f
        }
    }

    /**
     * Take picture with 3sec delay
     */
    private fun takePictureOnTimer() {
        val delay = 3000L
        CameraDebug.logDebug(TAG, "takePictureOnTimer delay= $delay")
        _timerRunning = true
        setShutterDrawable(true)

        // Takes the picture once the delay has passed
        class TakePictureTimerTask(private val activity: CameraActivity) : TimerTask() {
            override fun run() {
                // Timer tasks run on the Timer's own thread. cancelCountDownTimer and takePicture
                // touch views, so they are moved to the UI thread.
                activity.runOnUiThread {
                    // Stop the countdown first so its view is hidden and _timerRunning is cleared
                    // before the capture starts.
                    activity.cancelCountDownTimer()
                    activity.takePicture()
                }
            }
        }

        // A fresh TimerTask is created on each run because a TimerTask cannot be scheduled again
        // once it has been scheduled or cancelled. The Timer itself is kept and reused.
        _takePictureTimerTask = TakePictureTimerTask(this)
        _takePictureTimer.schedule(_takePictureTimerTask, delay)

        val updateDelay = 1000L // one second.
        _countDownTimerTask = object : TimerTask() {
            var _remainingSeconds = delay

            override fun run() {
                // The task runs at 0, 1000 and 2000 ms, showing 3, 2 and 1. At 3000 ms the
                // remaining time is 0, so nothing is shown, and the picture task cancels this
                // countdown at the same moment.
                if (_remainingSeconds > 0L) {
                    updateCountDownView(_remainingSeconds)
                }
                _remainingSeconds -= updateDelay
            }
        }

        // An initial delay of 0 makes the first number appear immediately rather than after one
        // second.
        _countDownTimer.schedule(_countDownTimerTask, 0L, updateDelay)
    }

    /**
     * Change text on the screen
     *
     * @param remainingTime milisec to take picture
     */
    private fun updateCountDownView(remainingTime: Long) {
        runOnUiThread {
            val countDownTextView = findViewById<Label>(R.id.countDownTextView)
            countDownTextView.text = (remainingTime / 1000).toString()
            countDownTextView.visibility = View.VISIBLE
        }
    }
    /**
     * Cancel counting to automatically taking picture
     */
    fun cancelCountDownTimer() {
        CameraDebug.logDebug(TAG, "cancelCountDownTimer")
        setShutterDrawable(false)
        findViewById<Label>(R.id.countDownTextView).visibility = View.GONE
        if (_fadeAnimator != null) {
            _fadeAnimator?.cancel()
        }
        _fadeAnimator = null
        if (_countDownTimerTask != null) {
            _countDownTimerTask?.cancel()
        }
        _countDownTimerTask = null
        // Either cancel method clears _timerRunning, so a shutter press after any cancellation
        // starts a new countdown.
        _timerRunning = false
    }

    /**
     * Cancel automatically taking picture
     */
    fun cancelPictureTimer() {
        CameraDebug.logDebug(TAG, "cancelPictureTimer")
        if (_takePictureTimerTask != null) {
            _takePictureTimerTask?.cancel()
        }

        _takePictureTimerTask = null

        _timerRunning = false
    }
}
