package pl.zallatia.camera.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.hardware.SensorManager
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.OverlapPhotos
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder

class CameraActivity : AppCompatActivity(), ICameraActivity,
    ActivityCompat.OnRequestPermissionsResultCallback {

    private var _suggestedSceneLayout: Int = -1

    private var _showCancelDialog = false
    private var _cancelDialog: CancelDialog? = null

    private var _overlapPhotos: OverlapPhotos? = null
    private var _calculatedVerticalOverlapSize: Int = 0
    private var _calculatedHorizontalOverlapSize: Int = 0
    private var _overlapHandler: Handler? = null
    /**
     * Builds the photos and applies them in one pass, so the views always show the sizes just
     * calculated.
     */
    private val _overlapRunnable = object : Runnable {
        override fun run() {
            createOverlapPhotos()
            updateOverlapViews()
        }
    }

    private val _onImageParametersListener: IOnImageParametersListener = object : IOnImageParametersListener {
        override fun onOrientationChanged(orientation: Float) {
        }
    }

    private var _inForeground: Boolean = true

    private var _orientationListener: OrientationEventListener? = null

    companion object

    private fun showCancelDialog(orientation: Int) {
        _showCancelDialog = true
        val cancelDialogOptionListener = object : CancelDialog.CancelDialogOptionListener{
            override fun onAccept() {
                _showCancelDialog = false
                // Only photo modes 1 and 2 send the close broadcast before the activity finishes
                // as cancelled.
                if (cameraProperties.photoMode == 2
                    || cameraProperties.photoMode == 1) {
                    LocalBroadcastManager.getInstance(this@CameraActivity)
                        .sendBroadcast(
                            getBroadcastClose(
                                this@CameraActivity,
                                100,
                                PhotoHolder.INSTANCE.sceneId,
                                null
                            )
                        )
                }
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            override fun onCancel() {
                _showCancelDialog = false
                // Declining the dialog brings back the full-screen mode that showing the dialog
                // may have left.
                hideSystemUI(this@CameraActivity, false)
            }
        }
        // Any dialog still shown is dismissed first, so only one cancel dialog is on screen. State
        // loss is allowed because this may run after the state is saved.
        _cancelDialog?.dismissAllowingStateLoss()

        if (CameraDebug.isDebug) {
            Log.d("CameraActivity", "SceneFinishDialog orientation= $orientation")
        }
        _cancelDialog = CancelDialog.newInstance(
            orientation,
            cancelDialogOptionListener,
            cameraProperties.isDarkMode
        )
        _cancelDialog!!.show(supportFragmentManager, "cancel_dialog")
    }

    private fun createOverlapPhotos() {
        CameraDebug.logDebug("CameraActivity", "createOverlapPhotos")
        // At 0 and 180 the tab dimensions swap. The vertical tab width sizes the vertical strips
        // and the horizontal tab height sizes the horizontal ones, and the reverse holds
        // otherwise.
        val isVerticalOrientation =
            cameraProperties.sceneOrientation == 0 || cameraProperties.sceneOrientation == 180
        val height = if (isVerticalOrientation)
            cameraProperties.widthOfVerticalTabInPercent
        else
            cameraProperties.heightOfHorizontalTabInPercent
        val width = if (isVerticalOrientation)
            cameraProperties.heightOfHorizontalTabInPercent
        else
            cameraProperties.widthOfVerticalTabInPercent
        _calculatedVerticalOverlapSize =
            getVerticalOverlapSize(height, resources.getDimensionPixelSize(R.dimen.overlap_size))
        _calculatedHorizontalOverlapSize =
            getHorizontalOverlapSize(width, resources.getDimensionPixelSize(R.dimen.overlap_size))
        // A layout set on the properties takes precedence over the suggested one.
        // calculateOverlapViews only schedules this when at least one of them is not -1.
        val angleFromModel = if (cameraProperties.sceneLayout != -1)
            cameraProperties.sceneLayout
        else
            _suggestedSceneLayout
        _overlapPhotos = PhotoHolder.INSTANCE.getOverlapPhotos(
            resources,
            angleFromModel,
            _calculatedVerticalOverlapSize,
            _calculatedHorizontalOverlapSize,
            Size(
                findViewById<ConstraintLayout>(R.id.previewContainer).width,
                findViewById<ConstraintLayout>(R.id.previewContainer).height
            ),
            cameraProperties.sceneOrientation
        )
    }

    private fun updateOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "updateOverlapViews")
        // Foregrounds are always cleared first, so calling this with no photos removes any overlap
        // shown before.
        clearOverlapViews()
        if (_overlapPhotos != null) {
            CameraDebug.logDebug("CameraActivity", "overlapPhotos != null")
            // Top and bottom strips take the horizontal size as their height, and start and end
            // take the vertical size as their width.
            findViewById<ImageView>(R.id.overlapTop).layoutParams.height = _calculatedHorizontalOverlapSize
            findViewById<ImageView>(R.id.overlapTop).foreground =
                _overlapPhotos?.getOverlapPhoto(OverlapPhotos.OVERLAP_SIDE.TOP)
            findViewById<ImageView>(R.id.overlapStart).layoutParams.width = _calculatedVerticalOverlapSize
            findViewById<ImageView>(R.id.overlapStart).foreground =
                _overlapPhotos?.getOverlapPhoto(OverlapPhotos.OVERLAP_SIDE.START)
            findViewById<ImageView>(R.id.overlapBottom).layoutParams.height = _calculatedHorizontalOverlapSize
            findViewById<ImageView>(R.id.overlapBottom).foreground =
                _overlapPhotos?.getOverlapPhoto(OverlapPhotos.OVERLAP_SIDE.BOTTOM)
            findViewById<ImageView>(R.id.overlapEnd).layoutParams.width = _calculatedVerticalOverlapSize
            findViewById<ImageView>(R.id.overlapEnd).foreground =
                _overlapPhotos?.getOverlapPhoto(OverlapPhotos.OVERLAP_SIDE.END)

            // The drawables have already been handed to the views, so the holder is released right
            // away. A later call to updateOverlapViews with no new photos only clears the views.
            _overlapPhotos?.clear()
            _overlapPhotos = null

            // Views are only made visible once every side has a size and a drawable, and this
            // method never hides them again.
            findViewById<ImageView>(R.id.overlapTop).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.overlapStart).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.overlapBottom).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.overlapEnd).visibility = View.VISIBLE
            updateOverlapOpacity()
        }

        findViewById<ImageView>(R.id.overlapTop).invalidate()
        findViewById<ImageView>(R.id.overlapStart).invalidate()
        findViewById<ImageView>(R.id.overlapBottom).invalidate()
        findViewById<ImageView>(R.id.overlapEnd).invalidate()
    }

    private fun calculateOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "calculateOverlapViews")
        // Without overlap enabled, a known scene layout and a measured preview size, no photos can
        // be built. The views are cleared at once, and a pending delayed build is not cancelled
        // here.
        if (!cameraProperties.showOverlap ||
            (cameraProperties.sceneLayout == -1 && _suggestedSceneLayout == -1) ||
            findViewById<ConstraintLayout>(R.id.previewContainer).width <= 0 ||
            findViewById<ConstraintLayout>(R.id.previewContainer).height <= 0) {
            _overlapPhotos?.clear()
            _overlapPhotos = null
            updateOverlapViews()
            return
        }
        // Each new request drops any pending one, so layout changes in quick succession build the
        // overlap photos once, 250 ms after the last call.
        _overlapHandler?.removeCallbacks(_overlapRunnable)
        _overlapHandler?.postDelayed(_overlapRunnable, 250)
    }

    private fun getVerticalOverlapSize(overlapSizePercent: Int?, defaultOverlapSize: Int): Int {
        // A null size or -1 means no percentage was set, so the pixel default from resources is
        // used.
        if (overlapSizePercent != null && overlapSizePercent != -1) {
            val overlapSize =
                (findViewById<ConstraintLayout>(R.id.previewContainer).width * (overlapSizePercent / 100.0)).toInt()
            // A positive percentage never gives less than 1 px. For example, a 300 px wide preview
            // at 0 % would give 0 and becomes 1.
            return if (overlapSize > 0) overlapSize else 1
        }
        return defaultOverlapSize
    }

    private fun getHorizontalOverlapSize(overlapSizePercent: Int?, defaultOverlapSize: Int): Int {
        if (overlapSizePercent != null && overlapSizePercent != -1) {
            val overlapSize =
                (findViewById<ConstraintLayout>(R.id.previewContainer).height * (overlapSizePercent / 100.0)).toInt()
            return if (overlapSize > 0) overlapSize else 1
        }
        return defaultOverlapSize
    }

    private fun updateOverlapOpacity() {
        CameraDebug.logDebug(
            "CameraActivity",
            "updateOverlapOpacity: alpha = ${cameraProperties.overlapAlpha}"
        )
        findViewById<ImageView>(R.id.overlapTop).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapStart).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapBottom).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapEnd).alpha = cameraProperties.overlapAlpha
    }

    @SuppressLint("NewApi")
    private fun clearOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "clearOverlapViews")
        findViewById<ImageView>(R.id.overlapTop).foreground = null
        findViewById<ImageView>(R.id.overlapStart).foreground = null
        findViewById<ImageView>(R.id.overlapBottom).foreground = null
        findViewById<ImageView>(R.id.overlapEnd).foreground = null
    }

    private fun createOrientationEventListener() {
        _orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
            // This holds the current quarter turn, from 0 to 3, and starts at 0.
            var currentOrientation = 0
            override fun onOrientationChanged(orientation: Int) {
                // Maps the sensor angle to a quarter turn (0-3); the ranges depend on the
                // current state so the rotation does not flicker near the boundaries.
                val lastOrientation: Int = when (currentOrientation) {
                    0 -> when {
                        orientation in 60..149 -> 1
                        orientation in 210..300 -> 3
                        orientation in 150..209 -> 2
                        else -> 0
                    }
                    1 -> when {
                        orientation in 330..360 || orientation in 0..30 -> 0
                        orientation in 150..210 -> 2
                        orientation in 240..329 -> 3
                        else -> currentOrientation
                    }
                    2 -> when {
                        orientation in 30..120 -> 1
                        orientation in 240..329 -> 3
                        orientation in 0..60 || orientation in 330..360 -> 0
                        else -> currentOrientation
                    }
                    3 -> when {
                        orientation in 151..210 -> 2
                        orientation in 0..60 || orientation in 330..360 -> 0
                        orientation in 61..150 -> 1
                        else -> currentOrientation
                    }
                    else -> currentOrientation
                }
                if (currentOrientation != lastOrientation) {
                    CameraDebug.logDebug(
                        "CameraActivity",
                        "rotation changed ${currentOrientation * 90} -> ${lastOrientation * 90}   orientation= $orientation"
                    )
                    _onImageParametersListener.onOrientationChanged(lastOrientation * 90f)
                    // The listener is told of every change, but the stored turn only advances in
                    // the foreground. In the background the same change is reported again on each
                    // sensor event until the activity returns.
                    if (_inForeground)
                        currentOrientation = lastOrientation
                }
            }
        }
    }

    private fun setPlaneDiscoveryInstruction(showPlaneDiscoveryInsruction: Boolean) {
        if (showPlaneDiscoveryInsruction) {
            findViewById<ImageView>(R.id.planeDiscoveryIcon).visibility = View.VISIBLE
            findViewById<Label>(R.id.planeDiscoveryTextView).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.planeDiscoveryIcon).visibility = View.GONE
            findViewById<Label>(R.id.planeDiscoveryTextView).visibility = View.GONE
        }
    }
}
