package pl.zallatia.camera.ui

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.OrientationEventListener
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Timer
import java.util.TimerTask
import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.AppRequestReceiver
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.R
import pl.zallatia.camera.SensorDataReceiver
import pl.zallatia.camera.basic.ui.ArCameraFragment
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.ui.gallery.IOnPhotoChangedListener
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.IBarcodeScaner
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus
import pl.zallatia.camera.util.SceneStatus

class CameraActivity : AppCompatActivity(),
    ICameraActivity,
    ActivityCompat.OnRequestPermissionsResultCallback {

    companion object

    private lateinit var _appRequestReceiver: AppRequestReceiver
    private var _barcodeScaner: IBarcodeScaner? = null
    private var _countDownTimerTask: TimerTask? = null
    private var _deviceOrientation: Int = 0
    private var _imageFilePath: String? = null
    private lateinit var _orientationListener: OrientationEventListener
    private var _overlapHandler: Handler? = null
    private var _overlapThread: HandlerThread? = null
    private lateinit var _sensorDataReceiver: SensorDataReceiver
    private var _takePictureTimerTask: TimerTask? = null
    private var _testMode: Boolean = false
    private var rotateViewsRunnable: Runnable? = null
    private val _takePictureTimer = Timer()
    private val _countDownTimer = Timer()
    private var rotateViewsHandler = Handler()
    private var _overlapRunnable: Runnable = object : Runnable {
        override fun run() {
            if (_inForeground) runOnUiThread { updateSceneHelperView() }
        }
    }
    private val _onImageParametersListener: IOnImageParametersListener = object : IOnImageParametersListener {
        override fun onImageParametersChanged() {
            updateSettings()
        }
    }
    private val _onPhotoChangedListener = object : IOnPhotoChangedListener {
        override fun onPhotoChanged() {
            updatePhotoModeScene()
        }
    }
    var _inForeground: Boolean = true

    // 90 and 270 degrees are swapped before being passed to the orientation listener
    private val rotation: Int
        get() = if (_deviceOrientation == 90 || _deviceOrientation == 270) 360 - _deviceOrientation else _deviceOrientation

    /**
     * Each resume re-reads the shared photo holder and camera properties and rebuilds the button
     * labels, error toast, sensors and fragment listeners, so state changed while paused (for
     * example in the gallery) is picked up here.
     */
    override fun onResume() {
        CameraDebug.logDebug("CameraActivity", "onResume")
        super.onResume()
        Handler().postDelayed(Runnable { hideSystemUI(false) }, 250)
        _inForeground = true

        if(cameraProperties.photoMode == 2){
            if(cameraProperties.sceneVariant == 2 && cameraProperties.sceneStatus == SceneStatus.EDIT.statusId && !PhotoHolder.INSTANCE.retake)
                (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(41))
            else
                (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(35))
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(0))

            CameraDebug.logDebug("CameraActivity", "onResume PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex(): ${PhotoHolder.INSTANCE.stitchingErrorPhotoIndex} PhotoHolder.INSTANCE.retake: ${PhotoHolder.INSTANCE.retake}")
            if (PhotoHolder.INSTANCE.retake) {
                (findViewById(R.id.errorToast) as TextView).visibility = View.GONE
            } else if (PhotoHolder.INSTANCE.stitchingErrorPhotoIndex == -1) {
                (findViewById(R.id.errorToast) as TextView).visibility = View.GONE
            } else {
                (findViewById(R.id.errorToast) as TextView).visibility = View.VISIBLE
                (findViewById(R.id.errorToast) as TextView).text = PhotoHolder.INSTANCE.firstErrorMessage
            }
        }else if (cameraProperties.canCancel != 0) {
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(36))
            (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(35))
        } else {
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(37))
        }



        // When the gallery asked to finish, none of the camera setup runs; onPostResume then
        // clears that flag and closes the activity.
        if (!PhotoHolder.INSTANCE.finishFromGallery) {
            if (_orientationListener.canDetectOrientation()) {
                CameraDebug.logDebug("ORIENTATION", "Can detect orientation")
                _orientationListener.enable()
                // The listener is fed the current rotation at once instead of waiting for the
                // first sensor event, so views are laid out for the last known orientation right
                // after resuming.
                _orientationListener.onOrientationChanged(rotation)
            } else {
                CameraDebug.logDebug("ORIENTATION", "Cannot detect orientation")
                _orientationListener.disable()
            }

            _sensorDataReceiver.starRotationTracking()

            if (cameraProperties.photoMode == 2) {
                if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId
                    && cameraProperties.sceneLayout == -1) {
                    // In photo mode 2 with no scene layout chosen, movement is tracked only while
                    // at most one photo exists; at exactly two photos the layout selection button
                    // is shown instead.
                    if (PhotoHolder.INSTANCE.photosCount() <= 1) {
                        _sensorDataReceiver.starMovementTracking()
                    } else if (PhotoHolder.INSTANCE.photosCount() == 2) {
                        (findViewById(R.id.sceneLayoutView) as Button).visibility = View.VISIBLE
                    }
                }
            }

            var cameraFragment =
                supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
            cameraFragment.setOnImageParametersListener(_onImageParametersListener)
            cameraFragment.setImageFilePath(_imageFilePath)
            cameraFragment.setAfterPictureTakenListener(object : AfterPictureTakenListener {
                override fun afterError(error: Int, errorMessage: String) {
                    CameraDebug.logDebug("CameraActivity", "afterError")
                    ErrorDialog
                        .newInstance(errorMessage)
                        .show(supportFragmentManager, "error_dialog")
                }

                // In photo mode 3 the bitmap is only handed to the barcode scanner and the
                // activity finishes with the first detected code; nothing is stored as a photo. In
                // other modes a null bitmap is dropped.
                override fun afterPictureTaken(photo: Bitmap?) {
                    CameraDebug.logDebug("CameraActivity", "afterPictureTaken")
                    if (cameraProperties.photoMode == 3) {
                        _barcodeScaner?.let {
                            val barcode = _barcodeScaner?.detect(photo!!)
                            barcode?.let {
                                CameraDebug.logDebug("CameraActivity", "barcode = ${it}")
                                finishWithBarcodeResult(it.codeValue, it.format)
                            }
                        }
                    } else  if (photo != null) {
                        afterPictureTakenImpl(photo)
                    }
                }
            })

            if (cameraFragment is ArCameraFragment) {
                initializeARMode(cameraFragment)
            }

            (findViewById(R.id.shutterButton) as ImageButton).setOnClickListener { shutterClicked() }
            // Long-press on the shutter is wired only in test mode.
            if(_testMode) (findViewById(R.id.shutterButton) as ImageButton).setOnLongClickListener { shutterLongClicked() }
            (findViewById(R.id.finishButton) as Button).setOnClickListener { finishedClicked() }

            // Input is accepted only while the fragment reports an open camera.
            windowTouchable(cameraFragment.isCameraOpen)

            setWrongOrientation(isWrongOrientation)
            // With exactly one photo taken and no photo selected, the helper arrow restarts for
            // the next index, which equals the current photo count, for example index 1 after the
            // first shot.
            if (cameraProperties.photoMode == 2 && PhotoHolder.INSTANCE.currentIndex == null
                && PhotoHolder.INSTANCE.photosCount() == 1 && cameraProperties.sceneLayout == -1) {
                if (canTakePicture()) {
                    (findViewById(R.id.helperLayout) as HelperLayout).setShowArrow(true)
                    (findViewById(R.id.helperLayout) as HelperLayout)._beginTime = 0L
                    (findViewById(R.id.helperLayout) as HelperLayout).setPhotoIndex(PhotoHolder.INSTANCE.photosCount())
                    updateSceneHelperView()
                }
            }
        }
    }

    /**
     * Mode-specific layout runs here rather than in onResume, after resume has finished. Mode 3
     * turns the helper into a square covering 80% of the width, with no shutter button.
     */
    override fun onPostResume() {
        CameraDebug.logDebug("CameraActivity", "onPostResume")
        super.onPostResume()
        if (!PhotoHolder.INSTANCE.finishFromGallery) {
            if (cameraProperties.photoMode == 3) {
                (findViewById(R.id.shutterButton) as ImageButton).visibility = View.GONE
                (findViewById(R.id.handleButton) as ImageView).visibility = View.GONE
                val params : ConstraintLayout.LayoutParams = (findViewById(R.id.helperLayout) as HelperLayout).layoutParams as ConstraintLayout.LayoutParams
                params.dimensionRatio = "1:1"
                params.matchConstraintPercentWidth = 0.8f
            } else if (cameraProperties.photoMode == 4) {
                (findViewById(R.id.handleButton) as ImageView).visibility = View.GONE
                cameraProperties.showAuxiliaryGrid = false;
                finishAndCloseButtonUpdate(1f)
            } else {


                createSettings()
                updateSettings()

                if (cameraProperties.photoMode != 0) {
                    if (PhotoHolder.INSTANCE.lastThumbnail != null) {
                        (findViewById(R.id.lastPhotoView) as CameraImageView).setImageDrawable(PhotoHolder.INSTANCE.lastThumbnail as Drawable)
                        (findViewById(R.id.lastPhotoView) as CameraImageView).setSizes(resources.getDimensionPixelSize(R.dimen.bottom_icon_size), resources.getDimensionPixelSize(R.dimen.thumbnail_margin))
                    }
                    finishAndCloseButtonUpdate(1f)
                }
                updatePhotoModeScene()
            }
        } else {
            // The flag is reset before finishing, so a later camera session does not close
            // immediately.
            PhotoHolder.INSTANCE.finishFromGallery = false
            finish()
        }
    }

    /**
     * Stopping both sensor trackers and clearing _inForeground here keeps posted overlap work from
     * touching the UI while the activity is in the background.
     */
    override fun onPause() {
        CameraDebug.logDebug("CameraActivity", "onPause")
        super.onPause()
        _inForeground = false
        _sensorDataReceiver.stopRotationTracking()
        _sensorDataReceiver.stopMovementTracking()

        (findViewById(R.id.lastPhotoView) as CameraImageView).setImageDrawable(null)
        (findViewById(R.id.lastPhotoView) as CameraImageView).setPhotoStatusId(PhotoStatus.OK.statusId)
        clearOverlapViews()
        closeDrawer()
    }

    /**
     * Teardown releases everything this activity registered with the shared photo holder and
     * broadcast manager; listeners left behind there would keep a reference to the destroyed
     * activity.
     */
    override fun onDestroy() {
        CameraDebug.logDebug("CameraActivity", "onDestroy")
        _orientationListener.disable()
        _sensorDataReceiver.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_appRequestReceiver)
        PhotoHolder.INSTANCE.removeOnPhotoChangedListenerCollection(_onPhotoChangedListener)
        PhotoHolder.INSTANCE.removeOnActionRequestCollection(_onActionRequestListener)
        _barcodeScaner?.let{
            if(_barcodeScaner != null)
                _barcodeScaner!!.release()
        }
        // A cancelled Timer cannot be scheduled again, which is acceptable because both timers
        // belong to this instance only.
        _takePictureTimer.cancel()
        _countDownTimer.cancel()
        _countDownTimerTask = null
        _takePictureTimerTask = null

        rotateViewsRunnable?.let{
            rotateViewsHandler?.removeCallbacks(it!!)
        }
        rotateViewsRunnable = null

        // Photos are kept in the holder while the scene is in review or rejected; in every other
        // status they are discarded when the activity goes away.
        if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId && cameraProperties.sceneStatus != SceneStatus.REJECTED.statusId) {
            PhotoHolder.INSTANCE.clear()
        }

        _overlapHandler?.removeCallbacks(_overlapRunnable!!)

        // quitSafely lets messages already due finish, and join waits for the thread to end. If
        // the wait is interrupted, the thread and handler fields stay set.
        _overlapThread?.quitSafely()
        try {
            _overlapThread?.join()
            _overlapThread = null
            _overlapHandler = null
        } catch ( e: InterruptedException) {
            Log.e("CameraActivity", e.toString())
        }
        // The orientation lock is lifted before destroying, so whatever is shown next can rotate
        // freely.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onDestroy()
        dismissProgress()
    }
}
