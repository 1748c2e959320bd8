/*
 * Runs the camera screen. In onCreate it reads the intent extras into cameraProperties, picks a
 * normal or AR camera fragment by photo mode, inflates the phone or tablet layout and registers
 * the local broadcast receivers. In onResume it attaches picture-result listeners to the fragment
 * and starts sensor tracking, and in onPostResume it builds the settings drawer. Photos and scene
 * state live in the PhotoHolder.INSTANCE singleton. Scene, layout and close events go out as local
 * broadcasts carrying SCENE_ID and CAMERA_ACTION. The finish paths re-post themselves every 250 ms
 * until queued photos are processed, then broadcast the close action and finish.
 */
package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.view.OrientationEventListener
import android.widget.Button
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Timer
import java.util.TimerTask
import pl.zallatia.camera.AppRequestReceiver
import pl.zallatia.camera.CameraService
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.OverlapPhotos
import pl.zallatia.camera.PermissionHandler
import pl.zallatia.camera.R
import pl.zallatia.camera.SensorDataReceiver
import pl.zallatia.camera.basic.ui.AutoHidingSeekBar
import pl.zallatia.camera.ui.gallery.IOnActionRequestListener
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.IBarcodeScaner
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.photoServices.Histogram
import pl.zallatia.camera.util.photoServices.PhotoQualityManager
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.util.MessageUtils
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.Fragment
import pl.zallatia.camera.ICameraData
import pl.zallatia.camera.basic.ui.ArCameraFragment
import pl.zallatia.camera.basic.ui.CameraFragment
import pl.zallatia.camera.basic.ui.CameraToast
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.ui.gallery.SceneHelperAdapter
import pl.zallatia.camera.util.BarcodeScanerGoogle
import pl.zallatia.camera.util.SceneStatus
import pl.zallatia.camera.util.photoServices.IStitchingValidator
import pl.zallatia.camera.util.FontManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.TextView
import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.ui.gallery.IOnPhotoChangedListener
import pl.zallatia.camera.util.PhotoStatus
import android.app.Activity
import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.Toast
import androidx.exifinterface.media.ExifInterface
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene
import pl.zallatia.camera.util.ExifService
import kotlin.math.roundToInt
import android.annotation.SuppressLint
import android.hardware.SensorManager
import android.view.animation.LinearInterpolator
import pl.zallatia.camera.util.photoServices.PhotoProblems
import android.app.Dialog
import pl.zallatia.camera.util.CameraPictureProblem
import pl.zallatia.camera.util.CameraPictureProblemDefinitions
import pl.zallatia.camera.util.photoServices.QualityWarning

/**
 * Receives permission outcomes from PermissionHandler through ICameraActivity callbacks such as
 * cameraPermissionDenied and initLocation. It also forwards the platform permission result to that
 * handler.
 */
class CameraActivity : AppCompatActivity(), ICameraActivity, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Progress dialog shown for the gallery through _onActionRequestListener. It is separate from
     * _finishProgress, which only the scene finish loop uses. dismissProgress clears this
     * reference only when the dialog is showing.
     */
    var _progress: AlertDialog? = null
    /**
     * Flipped by openOrCloseToDrawer. While it is true, finishAndCloseButtonUpdate keeps the
     * finish button disabled, and the cancel button is disabled as well.
     */
    private var _settingDrawerOpen = false
    /**
     * Created only in barcode mode in onCreate, used in afterPictureTaken and released in
     * onDestroy. In every other mode it stays null.
     */
    private var _barcodeScaner: IBarcodeScaner? = null
    /**
     * Assigned by createOrientationEventListener during onCreate. onResume and onDestroy use it
     * without a check, so onCreate must have run first.
     */
    private lateinit var _orientationListener: OrientationEventListener
    /**
     * Device rotation in degrees. setupSceneLayoutView compares it with 0, 90 and 180, and
     * isWrongOrientation compares it modulo 180 with the scene orientation. It is also passed to
     * takePicture and to the dialogs.
     */
    internal var _deviceOrientation = 0
    /**
     * Start angle of the drawer handle arrow animation. openOrCloseToDrawer switches it between 0
     * and 180 after each toggle.
     */
    private var _angleStart = 0f
    /**
     * onCreate sets this to _topBarHeight, so the first toggle animates from -_topBarHeight to 0
     * and brings the hidden drawer into view.
     */
    private var _topDrawerStartY = 0f
    /**
     * Replaced by a new AutoHidingSeekBar on every showSeekBar call, after the previous one is
     * removed from mainLayout.
     */
    private var seekBar: AutoHidingSeekBar? = null
    /**
     * Starts in single photo mode. onCreate fills it from the intent extras, and it is saved and
     * restored through the instance state bundle.
     */
    override var cameraProperties: CameraProperties = CameraProperties(CameraProperties.PHOTO_MODE_SINGLE)
    /**
     * Produced by createOverlapPhotos. updateOverlapViews uses it once and then clears it and sets
     * it to null, so each computed set is shown only once.
     */
    private var _overlapPhotos: OverlapPhotos? = null

    /**
     * Registered in onCreate for the CAMERA_RECEIVER action and unregistered in onDestroy.
     */
    private lateinit var _appRequestReceiver: AppRequestReceiver

    // Shows the messages that showToast sends as local broadcasts.
    private val _toastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the message extra returns early and shows nothing.
            CameraToast.showToast(this@CameraActivity, intent.getStringExtra("CAMERA_TOAST_MSG") ?: return)
        }
    }

    // dialogi
    private var _cancelDialog: CancelDialog? = null
    /**
     * Processing dialog that sceneFinish and sceneFinishAndBlock show while they poll for pending
     * photos. It is created at most once per wait and dismissed when polling stops.
     */
    private var _finishProgress: AlertDialog? = null
    /**
     * showSceneFinishDialog dismisses the previous instance before it creates a new one.
     */
    internal var _sceneFinishDialog: SceneFinishDialog? = null

    /**
     * Read from the top_bar_height dimension in onCreate. It is the distance the settings drawer
     * travels.
     */
    internal var _topBarHeight = 0f
    /**
     * cancelCountDownTimer cancels this animator and sets it to null.
     */
    var _fadeAnimator: ValueAnimator? = null
    /**
     * Taken from the MediaStore.EXTRA_OUTPUT uri in onCreate and passed to the camera fragment in
     * each onResume. It stays null when that extra is absent.
     */
    private var _imageFilePath: String? = null

    /**
     * Set and cleared by the gallery listener's showProgress and hideProgress.
     */
    var _showProgress = false
    /**
     * True from showCancelDialog until either of that dialog's options is chosen.
     */
    var _showCancelDialog = false
    /**
     * Set by showSceneFinishDialog. Cleared by sceneFinish and by the dialog's cancel option.
     */
    internal var _showFinishDialog = false
    var _outerDialogShown = false //flaga do używania w sytuacji gdy dialogi przekazane są z zewnątrz

    var _maxNumberOfPhotosReached = false

    // timery
    private val _takePictureTimer = Timer()
    private val _countDownTimer = Timer()
    private var _takePictureTimerTask: TimerTask? = null
    private var _countDownTimerTask: TimerTask? = null
    /**
     * True from takePictureOnTimer until one of the cancel methods runs. While it is set, a
     * shutter click cancels the countdown, and the camera switch and flash buttons do nothing.
     */
    private var _timerRunning = false
    /**
     * Set after switchCamera so that the settings are saved once the new camera has opened.
     */
    internal var _saveSettingsOnCameraOpen = false

    /**
     * Background thread for overlap calculations. onCreate starts it before calculateOverlapViews
     * can post to it, and onDestroy quits it and joins it.
     */
    private var _overlapThread: HandlerThread? = null
    private var _overlapHandler: Handler? = null
    /**
     * Pixel height of the top and bottom overlap strips, computed in createOverlapPhotos from the
     * preview height.
     */
    private var _calculatedHorizontalOverlapSize = 0
    /**
     * Pixel width of the start and end overlap strips, computed from the preview width.
     */
    private var _calculatedVerticalOverlapSize = 0

    // służy do obracania się interfejsu
    internal var rotateViewsHandler = Handler()
    var rotateViewsRunnable: Runnable? = null

    /**
     * Chooses the tablet layout, the tablet margins in setupSceneLayoutView and the rotation-aware
     * drawer animation.
     */
    internal var _isTablet = false
    /**
     * True whenever the EXTRA_TEST_MODE key is present, whatever its value. It enables a long
     * press on the shutter that picks an image from the device gallery.
     */
    private var _testMode = false
    /**
     * Set by the gallery listener and passed to sceneFinish. When it is true, sceneFinish
     * broadcasts the close action but does not call finish. onCreate resets it to false.
     */
    private var _waitForSignalOnFinishAndBlock = false
    /**
     * Makes hasPermisions ask the system at most once per activity instance, even when it is
     * called again.
     */
    private var _permissionsRequested = false

    // czułość czujnika
    internal var _pitchTolerance = 10
    internal var _rollTolerance = 10

    /**
     * Created in onCreate, started in onResume, stopped in onPause and released in onDestroy. Its
     * image parameter events go to _onImageParametersListener.
     */
    internal lateinit var _sensorDataReceiver: SensorDataReceiver
    /**
     * determineSceneLayout compares this with _accelerationY.
     */
    var _accelerationX = 0f

    var _accelerationY = 0f
    /**
     * Created on first use by getPermissionHanlder.
     */
    private var _permissionHandler: PermissionHandler? = null

    /**
     * calculateOverlapViews posts this to _overlapHandler. stopOverlapImages and onDestroy remove
     * it.
     */
    private var _overlapRunnable: Runnable? = OverlapRunnable(this)

    // zmiana przezroczystosci nakladki suwakiem
    private val _seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Seek bar progress 0 to 100 maps to alpha 0.0 to 1.0, so 40 gives 0.4. Only user
                // drags are applied, so the setProgress call in showSeekBar does not write back.
                cameraProperties.overlapAlpha = progress.toFloat() / 100
                updateOverlapOpacity()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Preferences are written once when the drag ends, not on every progress step.
            saveCameraSettings()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }
    }

    /**
     * One instance is shared by the sensor receiver, the camera fragment and the orientation
     * listener, which all report image parameters through it.
     */
    private val _onImageParametersListener: IOnImageParametersListener =
            ImageParametersListener(this)

    /**
     * Stands in for cameraProperties.sceneLayout while that is still NONE. setSceneHelperMaxRows,
     * getCanFinishedAndBlock, createOverlapPhotos, calculateOverlapViews and sceneFinish all read
     * it.
     */
    internal var _suggestedSceneLayout = CameraProperties.SCENE_LAYOUT_NONE

    /**
     * ustawia polozenie, obrot i przesuniecie przycisku ukladu sceny wedlug orientacji urzadzenia
     */
    internal fun setupSceneLayoutView() {
        // The button is anchored to one corner of previewContainer for each orientation:
        // bottom-end at 0, bottom-start at 90, top-start at 180 and top-end otherwise.
        val sceneLayoutView = findViewById<Button>(R.id.sceneLayoutView)
        val sceneLayoutLayoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // The base margin goes on all four sides. On a tablet, one side's margin is replaced by
        // the scene_layout_view_margin_end dimension.
        val bottomMargin = resources.getDimensionPixelSize(R.dimen.scene_layout_view_margin)
        val bottomMarginTablet = resources.getDimensionPixelSize(R.dimen.scene_layout_view_margin_end)
        sceneLayoutLayoutParams.setMargins(bottomMargin, bottomMargin, bottomMargin, bottomMargin)
        var xMove = 0f
        var yMove = 0f
        if (_deviceOrientation == 0) {
            sceneLayoutLayoutParams.bottomToBottom = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.setMarginEnd(bottomMarginTablet)
            }
        } else if (_deviceOrientation == 90) {
            sceneLayoutLayoutParams.bottomToBottom = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.startToStart = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.bottomMargin = bottomMarginTablet
            }
            // Rotating a non-square view by 90 degrees about its centre swaps its visible width
            // and height. Shifting by half the difference keeps the rotated box against the
            // anchored corner. For a 200x80 button both shifts are -60, and in the last branch
            // both are +60. The sizes are read at call time, so the view must already be measured.
            xMove = -(sceneLayoutView.width - sceneLayoutView.height) / 2f
            yMove = (sceneLayoutView.height - sceneLayoutView.width) / 2f
        } else if (_deviceOrientation == 180) {
            sceneLayoutLayoutParams.topToTop = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.startToStart = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.setMarginStart(bottomMarginTablet)
            }
            xMove = 0f
            yMove = 0f
        } else {
            sceneLayoutLayoutParams.topToTop = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.topMargin = bottomMarginTablet
            }
            xMove = (sceneLayoutView.width - sceneLayoutView.height) / 2f
            yMove = -(sceneLayoutView.height - sceneLayoutView.width) / 2f
        }
        sceneLayoutView.layoutParams = sceneLayoutLayoutParams
        // The text turns with the device while the layout itself stays in one orientation.
        sceneLayoutView.rotation = _deviceOrientation.toFloat()
        sceneLayoutView.translationX = xMove
        sceneLayoutView.translationY = yMove
    }

    /**
     * True when any of the underexposure, overexposure or blur checks is enabled in
     * cameraProperties.
     */
    internal fun shouldAnalizePhoto(): Boolean {
        return Histogram.shouldCheckThresholdUnderexposureOfPicture(
            cameraProperties
        ) || Histogram.shouldCheckThresholdOverexposedOfPicture(cameraProperties)
                || PhotoQualityManager.shouldCheckThresholdBlurOfPicture(cameraProperties)
    }

    internal fun sendAddPhotoBroadcast(photoIndex: Int) {
        // Shorthand that sends the ACTION_ADD_PHOTO action.
        sendAddPhotoBroadcast(photoIndex, CameraService.ACTION_ADD_PHOTO)
    }

    /**
     * Builds an APP_RECEIVER intent with the scene id, the action, the holder's data for the photo
     * index and the normalized picture orientation. LocalBroadcastManager delivers it only to
     * receivers inside this process.
     */
    internal fun sendAddPhotoBroadcast(photoIndex: Int, cameraAction: Int) {
        CameraDebug.logDebug(TAG, "sendAddPhotoBroadcast index: $photoIndex")
        val cameraIntent = Intent()
        cameraIntent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
        cameraIntent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
        cameraIntent.putExtra("CAMERA_ACTION", cameraAction)
        cameraIntent.putExtra("PHOTO_DATA", PhotoHolder.INSTANCE.getPhotoData(photoIndex))
        cameraIntent.putExtra(
            "PICTURE_ORIENTATION",
            CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation)
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    private fun sendDetectPhotoBroadcast(photoIndex: Int) {
        CameraDebug.logDebug(TAG, "sendDetectPhotoBroadcast index: $photoIndex")
        val cameraIntent = Intent()
        cameraIntent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
        cameraIntent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
        cameraIntent.putExtra("CAMERA_ACTION", CameraService.ACTION_DETECT_PHOTO)
        cameraIntent.putExtra("PHOTO_DATA", PhotoHolder.INSTANCE.getPhotoData(photoIndex))
        cameraIntent.putExtra(
            "PICTURE_ORIENTATION",
            CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation)
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    /**
     * przesyla informacje o jednym ze zdjec ze sceny
     * @param photoIndex indeks zdjecia z holdera
     */
    internal fun sendPhotoChangedBroadcast(photoIndex: Int) {
        CameraDebug.logDebug(TAG, "sendPhotoChangedBroadcast index: $photoIndex")
        val cameraIntent = Intent()
        cameraIntent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
        cameraIntent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
        cameraIntent.putExtra("CAMERA_ACTION", CameraService.ACTION_PHOTO_CHANGED)
        cameraIntent.putExtra("PHOTO_DATA", PhotoHolder.INSTANCE.getPhotoData(photoIndex))
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    /***
     * przesyla wyniki dla jednego ze zdjec ze sceny
     * @param photoIndex indeks zdjecia z holdera
     */
    internal fun sendPhotoResultBroadcast(photoIndex: Int, jsonResults: String?) {
        CameraDebug.logDebug(TAG, "sendPhotoResultBroadcast index: $photoIndex")
        val cameraIntent = Intent()
        cameraIntent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
        cameraIntent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
        cameraIntent.putExtra("CAMERA_ACTION", CameraService.ACTION_PHOTO_RESULTS)
        cameraIntent.putExtra("PHOTO_INDEX", photoIndex)
        cameraIntent.putExtra("JSON_RESULTS", jsonResults)
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    /**
     * Idle value is NO_PICTURE_TO_PROCESS, and sceneFinishAndBlock sets STITCHING_IN_PROGRESS. In
     * a multi-photo scene, sceneFinish keeps polling until the value returns to
     * NO_PICTURE_TO_PROCESS.
     */
    var _lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS

    /**
     * Registered with PhotoHolder in onCreate and removed in onDestroy.
     * disableSceneLayoutSelectionButtons also uses it to build a SceneLayoutHideRunnable.
     */
    private val _onPhotoChangedListener = PhotoChangedListener(this)

    /**
     * obsluguje zadania akcji zglaszane przez galerie
     */
    private val _onActionRequestListener: IOnActionRequestListener =
        object : IOnActionRequestListener {
            // hideProgress runs before finish so the dialog is not left attached to a finishing
            // window.
            override fun finishActivity() {
                hideProgress()
                finish()
            }

            override fun finishAndRejectByIrService() {
                hideProgress()
                sceneQuitAndRejectByIrService()
            }

            override fun getPermissionForGeolocation() {
                requestLocationPermission()
            }

            override fun showProgress(message: String?) {
                _showProgress = true
                // Stores the new dialog in _progress, so hideProgress and dismissProgress can
                // dismiss it later.
                _progress = showProgressDialog(this@CameraActivity, message)
            }

            override fun hideProgress() {
                _showProgress = false
                if (_progress != null) {
                    _progress?.dismiss()
                    _progress = null
                }
            }

            override fun onBeforeShowOuterDialog(){
                _outerDialogShown = true
            }

            override fun onAfterCloseOuterDialog(){
                _outerDialogShown = false
            }

            // The stored value is read the next time sceneFinishAndBlock calls sceneFinish.
            override fun waitForSignalOnFinishAndBlock(wait: Boolean) {
                _waitForSignalOnFinishAndBlock = wait
            }
        }

    /**
     * False between onPause and onResume. While it is false, the orientation listener reports a
     * change but does not store it, so the change is reported again after resuming.
     */
    var _inForeground = true

    /**
     * False when the layout was only suggested from a single photo. In that case sceneFinish
     * decides the layout and resends the photos.
     */
    internal var _sceneLayoutSelected = true

    companion object {
        /**
         * Alpha for disabled controls. finishAndCloseButtonUpdate also uses it as the upper limit
         * for a disabled finish button.
         */
        const val ALPHA_DISABLED = 0.25f
        const val ALPHA_ENABLED = 1.0f
        /**
         * checkIsSupportedDeviceOrFinish compares the device's parsed glEsVersion against this.
         */
        private const val MIN_OPENGL_VERSION = 3.0
        private const val TAG = "CameraActivity"
        /**
         * Countdown length in milliseconds for TIMER_3_SEC mode.
         */
        private const val TIMER_DELAY = 3000L
        /**
         * Maps a permission name to a message text. It is filled once in the companion's init
         * block.
         */
        private val PERMISSIONS = ArrayMap<String, String>()

        init {
            PERMISSIONS["android.permission.WRITE_EXTERNAL_STORAGE"] = "Wymaga uprawnie\u0144 do karty pami\u0119ci"
            PERMISSIONS["android.permission.CAMERA"] = "Wymaga uprawnie\u0144 do aparatu"
        }
    }


    /**
     * Lists which of the storage and camera permissions are missing. It asks for them only when
     * requestPermissions is set, the list is not empty and no request was made before. The return
     * value reflects the check before any request, so it returns false even when the user then
     * grants everything.
     */
    fun hasPermisions(requestPermissions: Boolean): Boolean {
        val permissionsNeeded = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.CAMERA)

        if (requestPermissions && !permissionsNeeded.isEmpty() && !_permissionsRequested ) {
            _permissionsRequested = true
            getPermissionHanlder().requestPermissions(
                permissionsNeeded.toTypedArray(),
                Constants.REQUEST_CAMERA_PERMISSION
            )
        }
        return permissionsNeeded.isEmpty()
    }

    override fun requestStoragePermission() {
        getPermissionHanlder().requestStoragePermission()
    }

    override fun requestLocationPermission() {
        getPermissionHanlder().requestLocationPermission()
    }

    /**
     * Casts the fragment in previewContainer to ICameraFragment, so that fragment must already be
     * attached.
     */
    override fun retryOpenCamera() {
        CameraDebug.logDebug("CameraActivity", "retryOpenCamera")

        val cameraFragmentId = R.id.previewContainer
        val fragment = supportFragmentManager.findFragmentById(cameraFragmentId)

        (fragment as ICameraFragment).openCamera()
    }

    override fun initLocation() {
        showToast(this, MessageUtils.getMessage(CameraTranslations.LOCATION_PERMISSION_GRANTED,"LOCATION_PERMISSION_GRANTED"))
        // Shows the toast first, then tells PhotoHolder that location access is granted.
        PhotoHolder.INSTANCE.onLocationPermissionGranted(this)
    }

    override fun locationPermissionDenied() {
        showToast(this, MessageUtils.getMessage(CameraTranslations.LOCATION_PERMISSION_DENIED, "LOCATION_PERMISSION_DENIED"))
        PhotoHolder.INSTANCE.onLocationPermissionDenied(this)
    }

    override fun cameraPermissionDenied() {
        showToast(this, MessageUtils.getMessage(CameraTranslations.CAMERA_PERMISSION_DENIED, "CAMERA_PERMISSION_DENIED"))
    }

    override fun storagePermissionDenied() {
        showToast(this, MessageUtils.getMessage(CameraTranslations.STORAGE_PERMISSION_DENIED, "STORAGE_PERMISSION_DENIED"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        CameraDebug.logDebug("CameraActivity","onSaveInstanceState START")
        // Stores cameraProperties as a Parcelable so that the live settings survive recreation.
        outState.putParcelable(Constants.EXTRA_CAMERA_PROPERTIES, cameraProperties)

        CameraDebug.logDebug("CameraActivity","onSaveInstanceState END")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        CameraDebug.logDebug("CameraActivity","onRestoreInstanceState START")
        // onRestoreInstanceState runs after onCreate, so these saved properties replace the ones
        // onCreate built from the intent extras.
        cameraProperties = savedInstanceState.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_PROPERTIES) as CameraProperties
        CameraDebug.logDebug("CameraActivity","onRestoreInstanceState END")
    }

    private fun getPermissionHanlder(): PermissionHandler {
        if (_permissionHandler == null)
            _permissionHandler = PermissionHandler(this)

        // The null check above guarantees a value here.
        return _permissionHandler!!
    }

    override fun requestCameraPermission(){
        getPermissionHanlder().requestCameraPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        CameraDebug.logDebug("CameraActivity", "onRequestPermissionsResult requestCode= $requestCode")

        permissions.forEach {
            p -> CameraDebug.logDebug("CameraActivity", "permission= $p")
        }

        // Only the camera, location and storage request codes are forwarded. Results for any other
        // code are ignored.
        if (requestCode == Constants.REQUEST_CAMERA_PERMISSION
            || requestCode == Constants.REQUEST_LOCATION_PERMISSION
            || requestCode == Constants.REQUEST_STORAGE_PERMISSION
        )
            getPermissionHanlder().onRequestPermissionsResult(permissions, grantResults)

    }

    /**
     * Builds a state list drawable from the timer-stop icon while a countdown runs, and from the
     * shutter icon otherwise.
     */
    private fun setShutterDrawable(timerEnabled: Boolean) {
    val drawableRes = if (timerEnabled) R.drawable.ic_timer_stop else R.drawable.ic_shutter

    // Both copies are mutated so that their different tints do not share one drawable state.
    val normal = resources.getDrawable(drawableRes, null).mutate()
    val pressed = resources.getDrawable(drawableRes, null).mutate()

    normal.setTint(resources.getColor(R.color.shutter_normal, null))
    pressed.setTint(resources.getColor(R.color.shutter_pressed, null))

    val states = StateListDrawable()
    // A negative attribute id matches the not-pressed state, so the first entry covers every state
    // except pressed.
    states.addState(IntArray(1) { -android.R.attr.state_pressed }, normal)
    states.addState(IntArray(1) { android.R.attr.state_pressed }, pressed)

    findViewById<ImageButton>(R.id.shutterButton).setBackground(ColorDrawable(Color.TRANSPARENT))
    findViewById<ImageButton>(R.id.shutterButton).setImageDrawable(states)
}


    override fun onCreate(savedInstanceState: Bundle?) {
        CameraDebug.logDebug("CameraActivity", "onCreate")

        // The four asset fonts are loaded into FontManager before the layout is inflated.
        val regular = Typeface.createFromAsset(assets, "fonts/regular.font")
        val semibold = Typeface.createFromAsset(assets, "fonts/semi-bold.font")
        val bold = Typeface.createFromAsset(assets, "fonts/bold.font")
        val italic = Typeface.createFromAsset(assets, "fonts/italic.font")
        FontManager.instance!!.init(regular, semibold, bold, italic)

        super.onCreate(savedInstanceState)
        hideSystemUI(false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The overlap thread and its handler exist before any code path can post overlap work.
        _overlapThread = HandlerThread("OverlapThread")
        _overlapThread!!.start()
        _overlapHandler = Handler(_overlapThread!!.looper)
        // Default messages are loaded first. Translations from the camera data, applied further
        // down, can replace them.
        MessageUtils.initDefault(resources)

        val extras = intent.extras

        var cameraData: ICameraData? = null
        var model: Uri? = null
        var stitchingValidator: IStitchingValidator? = null
        if (extras != null) {
            // The output uri is optional. Without it, _imageFilePath and the holder's photoPath
            // keep their current values.
            val uri = (extras.get(MediaStore.EXTRA_OUTPUT) as Uri?)
            if (uri != null) {
                _imageFilePath = getPath(uri)
                PhotoHolder.INSTANCE.photoPath = _imageFilePath
                CameraDebug.logDebug(
                        "CameraActivity",
                        "imageFilePath= $_imageFilePath"
                )
            }
            // The plain photo mode and dark mode extras are read before the CameraProperties
            // parcel is applied with setupCameraProperties.
            cameraProperties.photoMode = extras.getInt(Constants.EXTRA_CAMERA_PHOTO_MODE)
            cameraProperties.isDarkMode = extras.getBoolean(Constants.EXTRA_CAMERA_IS_DARK_MODE)

            // Missing camera properties end onCreate with an exception.
            if (!extras.containsKey(Constants.EXTRA_CAMERA_PROPERTIES)) {
                throw Exception("Camera properties missing")
            }
            val cameraProperties = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_PROPERTIES) as CameraProperties
            this.cameraProperties.setupCameraProperties(cameraProperties)

            // Camera data is optional. When present, it sets the scene id, layout, status and
            // orientation, and it can install translations.
            if (extras.containsKey(Constants.EXTRA_CAMERA_DATA)) {
                cameraData = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_DATA) as ICameraData
                PhotoHolder.INSTANCE.sceneId = cameraData.sceneId()
                this.cameraProperties.sceneLayout = cameraData.sceneLayout()
                this.cameraProperties.sceneStatus = cameraData.sceneStatus()
                this.cameraProperties.sceneOrientation = CameraProperties.getSceneOrientation(cameraData.pictureOrientation())

                val cameraTranslations = cameraData.cameraTranslations
                if (cameraTranslations != null) {
                    MessageUtils.setCameraTranslations(cameraTranslations)
                }
            }
            if (extras.containsKey(Constants.EXTRA_RECEIVER_ID)) {
                PhotoHolder.INSTANCE.setReceiverId(extras.getInt(Constants.EXTRA_RECEIVER_ID))
            } else {
                // Without the extra, the receiver id in the PhotoHolder singleton is cleared
                // rather than left from an earlier session.
                PhotoHolder.INSTANCE.setReceiverId(null)
            }
            if (extras.containsKey(Constants.EXTRA_CAMERA_3D_MODEL_URI)) {
                model = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_3D_MODEL_URI) as Uri
            }
            // Only the presence of the key counts; its value is never read.
            _testMode = extras.containsKey(Constants.EXTRA_TEST_MODE)
            if (extras.containsKey(Constants.EXTRA_STITCHING_VALIDATOR)) {
                stitchingValidator = extras.getSerializable(Constants.EXTRA_STITCHING_VALIDATOR) as IStitchingValidator?
            }
        } else {
            _testMode = false
        }

        _waitForSignalOnFinishAndBlock = false
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(if (cameraProperties.isDarkMode) R.style.DarkCameraTheme else R.style.CameraTheme)

        _isTablet = isTablet()
        if (_isTablet) {
            CameraDebug.logDebug("CameraActivity", "device: Tablet")
            setContentView(R.layout.camera_activity_tablet)
        } else {
            CameraDebug.logDebug("CameraActivity", "device: Phone")
            setContentView(R.layout.camera_activity)
        }

        // Asks for any missing permissions. The result is not used here.
        hasPermisions(true)

        findViewById<CameraImageView>(R.id.lastPhotoView)
                .clipToOutline = true
        findViewById<CameraImageView>(R.id.lastPhotoView)
                .setSizes(resources.getDimensionPixelSize(R.dimen.bottom_icon_size), resources.getDimensionPixelSize(R.dimen.thumbnail_margin))

        setShutterDrawable(false)

        // Fills the problem definitions once, after translations are installed, so their messages
        // use the current texts.
        setupDefaultPictureProblems()

        // Loads the saved settings before PhotoHolder.initialize receives cameraProperties.
        loadPreferences()

        PhotoHolder.INSTANCE.thumbnailWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_size)
        PhotoHolder.INSTANCE.thumbnailHeight = resources.getDimensionPixelSize(R.dimen.thumbnail_size)
        PhotoHolder.INSTANCE.initialize(this, cameraProperties, cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR, stitchingValidator)
        PhotoHolder.INSTANCE.setCameraData(this, cameraData)
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            // A new scene that arrives with a layout applies it at once, marks it selected and
            // announces it with a broadcast.
            if (cameraProperties.sceneStatus == SceneStatus.NEW.statusId && cameraProperties.sceneLayout != CameraProperties.SCENE_LAYOUT_NONE) {
                setSceneHelperMaxRows()
                setSceneLayout()
                _sceneLayoutSelected = true
                sendSceneLayoutBroadcast()
            } else { //get layout based on 1 photo??
                // A scene with exactly one photo, no current index and no layout gets
                // left-to-right as a suggestion only. _sceneLayoutSelected stays false so that the
                // layout can still be decided when the scene finishes.
                if (PhotoHolder.INSTANCE.currentIndex == null && PhotoHolder.INSTANCE.photosCount() == 1 && cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
                    _suggestedSceneLayout = CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT
                    _sceneLayoutSelected = false
                    setSceneLayout()
                    setSceneHelperMaxRows()
                    val helperLayout = findViewById<HelperLayout>(R.id.helperLayout)
                    helperLayout?.suggestedSceneLayout = _suggestedSceneLayout
                }
            }
        }

        // The orientation listener must exist before onResume enables it.
        createOrientationEventListener()

        findViewById<HelperLayout>(R.id.helperLayout).cameraProperties = cameraProperties

        _topBarHeight = resources.getDimension(R.dimen.top_bar_height)
        _topDrawerStartY = _topBarHeight
        val settingsDrawer = findViewById<ConstraintLayout>(R.id.settingsDrawer)
        // The drawer starts one top-bar height above its place, out of view.
        settingsDrawer.y = -_topDrawerStartY

        // In AR mode the preview fills the screen, the bottom panel is laid over its lower edge
        // and the overlap button is hidden.
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
            val constraintLayoutParams =
                    findViewById<ConstraintLayout>(R.id.previewContainer).layoutParams as ConstraintLayout.LayoutParams
            constraintLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            constraintLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            constraintLayoutParams.setMargins(0, 0, 0, 0)

            val lp = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)

            lp.bottomToBottom = R.id.previewContainer
            lp.startToStart = R.id.previewContainer
            lp.endToEnd = R.id.previewContainer
            findViewById<ConstraintLayout>(R.id.bottomPanel)
                    .layoutParams = lp

            findViewById<ImageView>(R.id.overlapButton)
                    .visibility = View.INVISIBLE
            findViewById<Label>(R.id.planeDiscoveryTextView).text = MessageUtils.getMessage(CameraTranslations.PLANE_DISCOVERY_INSTRUCTION)
            findViewById<Button>(R.id.cancelButton).bringToFront()
        }

        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
            // On an unsupported device this calls finish. onCreate still runs to the end, and the
            // activity closes afterwards.
            checkIsSupportedDeviceOrFinish(this)
        }

        val fragment: ICameraFragment = if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
            (ArCameraFragment().apply {
                modelUri = model
            })
        } else {
            (CameraFragment())
        }

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores the previous one, and the instance created above is not used.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.previewContainer, fragment as Fragment)
                    .commit()
        }

        _sensorDataReceiver = SensorDataReceiver(this)
        _sensorDataReceiver.onImageParametersListener = _onImageParametersListener

        findViewById<Button>(R.id.cancelButton).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.handleButton).setOnClickListener { openOrCloseToDrawer() }
        // The layout button switches between left-to-right and top-down-left-to-right, but only
        // while fewer than three photos exist.
        findViewById<Button>(R.id.sceneLayoutView).setOnClickListener {
            closeDrawer()
            if (PhotoHolder.INSTANCE.photosCount() < 3) {
                setupSceneLayout(if (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT) CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT else CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT)
            }
        }

        findViewById<CameraImageView>(R.id.lastPhotoView).setOnClickListener {
            if (PhotoHolder.INSTANCE.photosCount() > 0) {
                // The gallery opens only when photos exist and no retake is in progress.
                if (!PhotoHolder.INSTANCE.retake) showGalleryActivity(false)
            }
        }

        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            val galleryAdapter = SceneHelperAdapter()
            // Correction, review and rejected scenes show the gallery strip without an add slot.
            galleryAdapter.canAddPhotos = !(cameraProperties.sceneStatus == SceneStatus.NEEDS_CORRECTION.statusId || cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId)
            val defaultDrawable = resources.getDrawable(R.drawable.scene_thumbnail, null).mutate()
            galleryAdapter.setDefaultThumbnail(defaultDrawable)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).review = true
            findViewById<CameraGalleryView>(R.id.sceneHelperView).heightOneRow = resources.getDimensionPixelSize(R.dimen.scene_helper_view_height_one_row)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).heightTwoRows = resources.getDimensionPixelSize(R.dimen.scene_helper_view_height_two_rows)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).horizontalPadding = resources.getDimensionPixelSize(R.dimen.scene_helper_view_horizontal_padding)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).verticalPadding = resources.getDimensionPixelSize(R.dimen.scene_helper_view_vertical_padding)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).thumbnailSize = resources.getDimensionPixelSize(R.dimen.scene_helper_view_thumbnail_size)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).thumbnailMargin = resources.getDimensionPixelSize(R.dimen.scene_helper_view_thumbnail_margin)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).selectedThumbnailForeground = resources.getDrawable(R.drawable.scene_thumbnail_selected, null).mutate()
            findViewById<CameraGalleryView>(R.id.sceneHelperView).replacePhoto = true
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setVisibility(View.VISIBLE)
            galleryAdapter.errorMTDrawable =
                    resources.getDrawable(R.drawable.ic_scene_error_mt, null).mutate()
            galleryAdapter.errorIRDrawable =
                    resources.getDrawable(R.drawable.ic_scene_error_ir, null).mutate()

            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                setSceneHelperMaxRows()

                findViewById<Label>(R.id.wrongOrientationTextView).setText(MessageUtils.getMessage(CameraTranslations.ORIENTATION_CHANGE_FORBIDDEN))
            } else {
                // Multi mode always uses one gallery row.
                findViewById<CameraGalleryView>(R.id.sceneHelperView).setMaxRows(1)
            }

            findViewById<CameraGalleryView>(R.id.sceneHelperView).setGalleryAdapter(galleryAdapter)
        }

        // If the pressed strip has an overlay image, the seek bar is shown over it. Otherwise the
        // first strip with one is used, checked in the order top, start, bottom, end. With no
        // overlay image at all it returns false, so the long press is not consumed.
        val onLongClickListener = View.OnLongClickListener {
            if (it.foreground != null) {
                showSeekBar(it)
            } else if (findViewById<ImageView>(R.id.overlapTop).foreground != null) {
                showSeekBar(findViewById(R.id.overlapTop))
            } else if (findViewById<ImageView>(R.id.overlapStart).foreground != null) {
                showSeekBar(findViewById(R.id.overlapStart))
            } else if (findViewById<ImageView>(R.id.overlapBottom).foreground != null) {
                showSeekBar(findViewById(R.id.overlapBottom))
            } else if (findViewById<ImageView>(R.id.overlapEnd).foreground != null) {
                showSeekBar(findViewById(R.id.overlapEnd))
            } else {
                return@OnLongClickListener false
            }
            true
        }

        findViewById<ImageView>(R.id.overlapBottom).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapTop).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapStart).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapEnd).setOnLongClickListener(onLongClickListener)

        // Requests from the app arrive on the CAMERA_RECEIVER action, and toast messages arrive on
        // their own action.
        val intentFilter = IntentFilter("pl.zallatia.camera.intent.action.CAMERA_RECEIVER")
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        _appRequestReceiver = AppRequestReceiver()
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                    _appRequestReceiver, intentFilter
                )
        LocalBroadcastManager.getInstance(this).registerReceiver(_toastReceiver,
                IntentFilter("pl.zallatia.camera.intent.action.TOAST_RECEIVER").apply { addCategory(Intent.CATEGORY_DEFAULT) })

        PhotoHolder.INSTANCE.addOnPhotoChangedListener(_onPhotoChangedListener)
        PhotoHolder.INSTANCE.addOnActionRequestListener(_onActionRequestListener)

        // Called after both listeners are registered, so it can already notify them.
        PhotoHolder.INSTANCE.onCreated(this)
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_BARCODE) {
            _barcodeScaner = BarcodeScanerGoogle(applicationContext)
        }
        // For these statuses the preview size is fixed to 1600x1200 and the gallery opens. Review
        // and rejected scenes also finish this activity at once, while correction scenes stay
        // behind the gallery.
        if (cameraProperties.sceneStatus == SceneStatus.NEEDS_CORRECTION.statusId || cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId) {
            cameraProperties.previewSize = Size(1600, 1200)
            val reviewActivity = cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId
            showGalleryActivity(reviewActivity)
            if (reviewActivity) {
                finish()
            }
        }
        CameraDebug.logDebug("CameraActivity", "onCreate END")
    }

    // 90 and 270 degrees are swapped before being passed to the orientation listener
    private val rotation: Int
        get() = if (_deviceOrientation == 90 || _deviceOrientation == 270) 360 - _deviceOrientation else _deviceOrientation

    override fun onResume() {
        CameraDebug.logDebug("CameraActivity", "onResume")
        super.onResume()
        // The system bars are hidden again after 250 ms, once the window has resumed.
        Handler().postDelayed(Runnable { hideSystemUI(false) }, 250)
        _inForeground = true

        // Button labels depend on the mode. An editable multi-photo scene outside retake gets BACK
        // instead of CANCEL.
        if(cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE){
            if(cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO && cameraProperties.sceneStatus == SceneStatus.EDIT.statusId && !PhotoHolder.INSTANCE.retake)
                (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.BACK))
            else
                (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.CANCEL))
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.FINISH))

            CameraDebug.logDebug("CameraActivity", "onResume PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex(): ${PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex()} PhotoHolder.INSTANCE.retake: ${PhotoHolder.INSTANCE.retake}")
            // The error banner shows the first error message only when a stitching error exists
            // and no retake is in progress.
            if (PhotoHolder.INSTANCE.retake) {
                (findViewById(R.id.errorToast) as TextView).visibility = View.GONE
            } else if (PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex() == -1) {
                (findViewById(R.id.errorToast) as TextView).visibility = View.GONE
            } else {
                (findViewById(R.id.errorToast) as TextView).visibility = View.VISIBLE
                (findViewById(R.id.errorToast) as TextView).text = PhotoHolder.INSTANCE.getFirstErrorMessage()
            }
        }else if (cameraProperties.canCancel != 0) {
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.SAVE))
            (findViewById(R.id.cancelButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.CANCEL))
        } else {
            (findViewById(R.id.finishButton) as Button).setText(MessageUtils.getMessage(CameraTranslations.CLOSE))
        }



        // When the gallery asked to finish, nothing is wired here, and onPostResume finishes the
        // activity instead.
        if (!PhotoHolder.INSTANCE.finishFromGallery) {
            if (_orientationListener.canDetectOrientation()) {
                CameraDebug.logDebug("ORIENTATION", "Can detect orientation")
                _orientationListener.enable()
                // Reports the current rotation at once so that the views match before the sensor
                // sends its first event. It uses the rotation property, which swaps 90 and 270.
                _orientationListener.onOrientationChanged(rotation)
            } else {
                CameraDebug.logDebug("ORIENTATION", "Cannot detect orientation")
                _orientationListener.disable()
            }

            _sensorDataReceiver.starRotationTracking()

            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId
                    && cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
                    // While no layout is chosen, movement tracking runs for the first photo. At
                    // exactly two photos the layout button is shown instead.
                    if (PhotoHolder.INSTANCE.photosCount() <= 1) {
                        _sensorDataReceiver.starMovementTracking()
                    } else if (PhotoHolder.INSTANCE.photosCount() == 2) {
                        (findViewById(R.id.sceneLayoutView) as Button).visibility = View.VISIBLE
                    }
                }
            }

            // The listeners and the file path are set again on every resume, because the fragment
            // may have been recreated.
            var cameraFragment =
                supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
            cameraFragment.setOnImageParametersListener(_onImageParametersListener)
            cameraFragment.setImageFilePath(_imageFilePath)
            cameraFragment.afterPictureTakenListener = object : AfterPictureTakenListener {
                override fun afterError(error: Int, errorMessage: String) {
                    CameraDebug.logDebug("CameraActivity", "afterError")
                    ErrorDialog
                        .newInstance(errorMessage)
                        .show(supportFragmentManager, "error_dialog")
                }

                override fun afterPictureTaken(photo: Bitmap?) {
                    CameraDebug.logDebug("CameraActivity", "afterPictureTaken")
                    // In barcode mode the frame goes to the scanner, and the activity finishes
                    // only when a code is detected. Otherwise nothing else happens for that frame.
                    if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_BARCODE) {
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
            }

            if (cameraFragment is ArCameraFragment) {
                // Registers a scene update listener that hides the plane discovery hint once a
                // plane is tracked.
                initializeARMode(cameraFragment)
            }

            (findViewById(R.id.shutterButton) as ImageButton).setOnClickListener { shutterClicked() }
            // The long press on the shutter, which picks an image from the device gallery, exists
            // only in test mode.
            if(_testMode) (findViewById(R.id.shutterButton) as ImageButton).setOnLongClickListener { shutterLongClicked() }
            (findViewById(R.id.finishButton) as Button).setOnClickListener { finishedClicked() }

            // Touches are accepted only while the camera is open.
            windowTouchable(cameraFragment.isCameraOpen())

            setWrongOrientation(isWrongOrientation())
            // Uses the same one-photo, no-layout condition as onCreate to show the helper arrow
            // for the next photo.
            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && PhotoHolder.INSTANCE.currentIndex == null
                && PhotoHolder.INSTANCE.photosCount() == 1 && cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
                if (canTakePicture()) {
                    (findViewById(R.id.helperLayout) as HelperLayout).showArrow = true
                    (findViewById(R.id.helperLayout) as HelperLayout)._beginTime = 0L
                    (findViewById(R.id.helperLayout) as HelperLayout).photoIndex = PhotoHolder.INSTANCE.photosCount()
                    updateSceneHelperView()
                }
            }
        }
    }

    override fun onPostResume() {
        CameraDebug.logDebug("CameraActivity", "onPostResume")
        super.onPostResume()
        if (!PhotoHolder.INSTANCE.finishFromGallery) {
            // Barcode mode has no shutter and no drawer handle, and shows a square helper at 80
            // percent of the width.
            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_BARCODE) {
                (findViewById(R.id.shutterButton) as ImageButton).visibility = View.GONE
                (findViewById(R.id.handleButton) as ImageView).visibility = View.GONE
                val params : ConstraintLayout.LayoutParams = (findViewById(R.id.helperLayout) as HelperLayout).layoutParams as ConstraintLayout.LayoutParams
                params.dimensionRatio = "1:1"
                params.matchConstraintPercentWidth = 0.8f
            } else if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
                (findViewById(R.id.handleButton) as ImageView).visibility = View.GONE
                // The auxiliary grid is forced off in AR mode.
                cameraProperties.showAuxiliaryGrid = false;
                finishAndCloseButtonUpdate(1f)
            } else {


                // The drawer buttons are wired first, then updateSettings gives them their current
                // icons and states.
                createSettings()
                updateSettings()

                if (cameraProperties.photoMode != CameraProperties.PHOTO_MODE_SINGLE) {
                    if (PhotoHolder.INSTANCE.lastThumbnail != null) {
                        (findViewById(R.id.lastPhotoView) as CameraImageView).setImageDrawable(PhotoHolder.INSTANCE.lastThumbnail as Drawable)
                        (findViewById(R.id.lastPhotoView) as CameraImageView).setSizes(resources.getDimensionPixelSize(R.dimen.bottom_icon_size), resources.getDimensionPixelSize(R.dimen.thumbnail_margin))
                    }
                    finishAndCloseButtonUpdate(1f)
                }
                updatePhotoModeScene()
            }
        } else {
            // The flag is reset before finish, so a later start of this activity behaves normally.
            PhotoHolder.INSTANCE.finishFromGallery = false
            finish()
        }
    }

    override fun onPause() {
        CameraDebug.logDebug("CameraActivity", "onPause")
        super.onPause()
        _inForeground = false
        // Sensor tracking stops while the activity is in the background. The thumbnail and
        // overlays are cleared and set again on the next resume.
        _sensorDataReceiver.stopRotationTracking()
        _sensorDataReceiver.stopMovementTracking()

        (findViewById(R.id.lastPhotoView) as CameraImageView).setImageDrawable(null)
        (findViewById(R.id.lastPhotoView) as CameraImageView).setPhotoStatusId(PhotoStatus.OK.statusId)
        clearOverlapViews()
        closeDrawer()
    }

    override fun onDestroy() {
        CameraDebug.logDebug("CameraActivity", "onDestroy")
        _orientationListener.disable()
        _sensorDataReceiver.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_appRequestReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_toastReceiver)
        PhotoHolder.INSTANCE.removeOnPhotoChangedListenerCollection(_onPhotoChangedListener)
        PhotoHolder.INSTANCE.removeOnActionRequestCollection(_onActionRequestListener)
        // The scanner is released once, here.
        _barcodeScaner?.let{
            if(_barcodeScaner != null)
                _barcodeScaner!!.release()
        }
        // Cancelled Timers accept no further tasks. This is acceptable only because the activity
        // is being destroyed.
        _takePictureTimer.cancel()
        _countDownTimer.cancel()
        _countDownTimerTask = null
        _takePictureTimerTask = null

        rotateViewsRunnable?.let{
            rotateViewsHandler?.removeCallbacks(it!!)
        }
        rotateViewsRunnable = null

        // For review and rejected scenes onCreate opens the gallery and finishes at once, so the
        // photos are left in PhotoHolder.
        if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId && cameraProperties.sceneStatus != SceneStatus.REJECTED.statusId) {
            PhotoHolder.INSTANCE.clear()
        }

        _overlapHandler?.removeCallbacks(_overlapRunnable!!)

        // quitSafely lets already queued work finish, and join waits for the thread. If the wait
        // is interrupted, the error is logged and the references stay set.
        _overlapThread?.quitSafely()
        try {
            _overlapThread?.join()
            _overlapThread = null
            _overlapHandler = null
        } catch ( e: InterruptedException) {
            Log.e("CameraActivity", e.toString())
        }
        // Leaves the device free to rotate to any orientation once this screen is gone.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onDestroy()
        // Runs after super.onDestroy and dismisses the gallery's progress dialog only if it is
        // showing.
        dismissProgress()
    }
    override fun finish() {
        // Every finish in AR mode also broadcasts FINISH_AND_BLOCK for the scene, whichever path
        // calls it.
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
            val broadcast = getBroadcastClose(
                CameraService.ACTION_FINISH_AND_BLOCK, PhotoHolder.INSTANCE.sceneId, null)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
            CameraDebug.logDebug(TAG, "sent broadcast close")
        }
        super.finish()
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        CameraDebug.logDebug(TAG, "onActivityResult requestCode= $requestCode")
        if (requestCode == Constants.PHOTO_PREVIEW_ACTIVITY_CODE) {
            // result from photo review dialog
            if (resultCode == RESULT_OK) {
                // A photo accepted in the review activity goes through the same step as an
                // auto-accepted one.
                afterAddPhoto()
            }
        } else if (requestCode == Constants.PHOTO_CHOSEN_ACTIVITY_CODE) {
            // result from gallery
            if (resultCode == RESULT_OK && data?.data != null) {
                try {
                    val stream = contentResolver.openInputStream(data.data!!)
                    var photo = BitmapFactory.decodeStream(stream)
                    stream?.close()
                    if (photo != null) {
                        var orientation = 0
                        run {
                            val exif = ExifInterface(contentResolver.openInputStream(data.data!!)!!)
                            when (exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            )) {
                                ExifInterface.ORIENTATION_ROTATE_270 -> orientation = 270
                                ExifInterface.ORIENTATION_ROTATE_180 -> orientation = 180
                                ExifInterface.ORIENTATION_ROTATE_90 -> orientation = 90
                                else -> orientation = 0
                            }
                        }
                        // other orientations are not rotated
                        if (orientation != 0) {
                            val matrix = Matrix()
                            matrix.postRotate(orientation.toFloat())
                            photo = Bitmap.createBitmap(
                                photo,
                                0,
                                0,
                                photo.width,
                                photo.height,
                                matrix,
                                false
                            )
                        }
                        val w = photo.width
                        val h = photo.height
                        // Scaling happens only when a size limit is set and the image is larger on
                        // either side. The longer side is scaled to photoSize, so 4000x3000 with
                        // photoSize 2000 becomes 2000x1500.
                        if (cameraProperties.photoSize != CameraProperties.MAX_PHOTO_SIZE && (cameraProperties.photoSize < w
                                    || cameraProperties.photoSize < h)
                        ) {// need to scale photo
                            val scale = cameraProperties.photoSize.toFloat() / Math.max(w, h)
                            val sw = (w * scale).roundToInt()
                            val sh = (h * scale).roundToInt()
                            photo = Bitmap.createScaledBitmap(photo, sw, sh, true)
                        }
                        PhotoHolder.INSTANCE.setTakenPhoto(photo)
                        val service = ExifService()
                        PhotoHolder.INSTANCE.setTakenPhotoExifAttributes(
                            service.exifAttributesToRescue(contentResolver.openInputStream(data.data!!)!!))
                        val fragment: ICameraFragment =
                            supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
                        fragment.afterPictureTakenListener.afterPictureTaken(photo)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        CameraDebug.logDebug(TAG, "onBackPressed")

        when (cameraProperties.photoMode) {
            // Single mode returns RESULT_CANCELED and broadcasts CANCEL_AND_CLOSE before
            // finishing.
            CameraProperties.PHOTO_MODE_SINGLE -> {
                setResult(RESULT_CANCELED)

                val broadcast = getBroadcastClose(
                    CameraService.ACTION_CANCEL_AND_CLOSE, PhotoHolder.INSTANCE.sceneId, null)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

                finish()
            }
            CameraProperties.PHOTO_MODE_AR -> {
                val broadcast = getBroadcastClose(
                    CameraService.ACTION_FINISH_AND_BLOCK, PhotoHolder.INSTANCE.sceneId, null)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

                finish()
            }
            // A single-photo scene cancels and closes, and a scene without photos asks first.
            // During a retake, back ends the retake and returns to the gallery. A multi-photo
            // scene is saved for later, and in any other case back does nothing.
            CameraProperties.PHOTO_MODE_SCENE -> {
                if (cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO) {
                    sceneFinish(CameraService.ACTION_CANCEL_AND_CLOSE, false, null)
                } else if (PhotoHolder.INSTANCE.photosCount() == 0) {
                    showCancelDialog(_deviceOrientation)
                } else {
                    if (PhotoHolder.INSTANCE.retake) {
                        PhotoHolder.INSTANCE.retake = false
                        showGalleryActivity(false)
                    } else {
                        if (cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO) {
                            sceneFinish(CameraService.ACTION_COMPLETE_LATER, false, null)
                        }
                    }
                }
            }
            CameraProperties.PHOTO_MODE_MULTI -> {
                showCancelDialog(_deviceOrientation)
            }
            CameraProperties.PHOTO_MODE_BARCODE -> {
                // Barcode mode reports that no code was found.
                setResult(Constants.RESULT_CODE_NOT_FOUND)
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    fun determineSceneLayout() {
        CameraDebug.logDebug(
            TAG,
            "determineSceneLayout accelerationX: $_accelerationX accelerationY: $_accelerationY"
        )

        // layout chosen from accelerometer readings
        setupSceneLayout(if (_accelerationY > _accelerationX) CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT else CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT)

        val sceneLayoutButton = findViewById<Button>(R.id.sceneLayoutView)
        sceneLayoutButton.visibility = View.VISIBLE
        findViewById<Button>(R.id.sceneLayoutView).invalidate()
        // The post lets the newly visible button be measured before setupSceneLayoutView reads its
        // width and height.
        Handler().post { setupSceneLayoutView() }
    }

    /**
     * Stores the layout, then updates in order the row count, the orientation warning, the
     * buttons, the helper arrow, the gallery strip and the overlays, and finally sets the button
     * text that offers the other layout.
     */
    private fun setupSceneLayout(sceneLayout: Int) {
        CameraDebug.logDebug(TAG, "setupSceneLayout")

        cameraProperties.sceneLayout = sceneLayout
        setSceneHelperMaxRows()

        val wrongOrientation = isWrongOrientation()
        setWrongOrientation(wrongOrientation);
        finishAndCloseButtonUpdate(1f)

        findViewById<HelperLayout>(R.id.helperLayout).showArrow = true
        findViewById<HelperLayout>(R.id.helperLayout)._beginTime = 0
        findViewById<HelperLayout>(R.id.helperLayout).photoIndex = PhotoHolder.INSTANCE.photosCount()
        setSceneLayout()

        updateSceneHelperView()
        calculateOverlapViews()

        val sceneLayoutName = if (sceneLayout == CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT) MessageUtils.getMessage(CameraTranslations.SWITCH_TO_HORIZONTAL) else MessageUtils.getMessage(
            CameraTranslations.SWITCH_TO_VERTICAL)
        val sceneLayoutButton = findViewById<Button>(R.id.sceneLayoutView)
        sceneLayoutButton.text = sceneLayoutName
    }

    fun updatePhotoModeScene() {
        CameraDebug.logDebug(TAG, "updatePhotoModeScene")
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            // The thumbnail shows the combined status and progress from the holder.
            findViewById<CameraImageView>(R.id.lastPhotoView).setPhotoStatusId(PhotoHolder.INSTANCE.getAnyPhotoStatusId())
            findViewById<CameraImageView>(R.id.lastPhotoView).setProgress(PhotoHolder.INSTANCE.getAnyPhotoProgress())
        if (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
            setSceneHelperMaxRows()
        }
        updateSceneHelperView()
        calculateOverlapViews()

        // Review and rejected scenes hide the shutter, and all other statuses show it.
        if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId && cameraProperties.sceneStatus != SceneStatus.REJECTED.statusId) {
            findViewById<ImageButton>(R.id.shutterButton).visibility = View.VISIBLE
            updateShutterButton()
        } else {
            findViewById<ImageButton>(R.id.shutterButton).visibility = View.GONE
        }
        } else if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            findViewById<CameraImageView>(R.id.lastPhotoView).setPhotoStatusId(PhotoHolder.INSTANCE.getAnyPhotoStatusId())
            updateSceneHelperView()
            updateShutterButton()
        }
    }

    private fun afterPictureTakenImpl(photo: Bitmap) {
        CameraDebug.logDebug(TAG, "afterPictureTakenImpl")
        // With auto-accept, the photo is added and analysed at once. A retake in a scene that is
        // not single-photo returns to the gallery. Without auto-accept, the review activity
        // decides, and its RESULT_OK leads to afterAddPhoto.
        if (cameraProperties.autoAcceptPhoto != 0) {
            PhotoHolder.INSTANCE.addAndAnalizePhoto( this, photo, PhotoHolder.INSTANCE.getTakenPhotoExifAttributes())
            afterAddPhoto()
            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE
                && PhotoHolder.INSTANCE.retake) {
                if (cameraProperties.sceneVariant != CameraProperties.SCENE_VARIANT_SINGLE_PHOTO) {
                    showGalleryActivity(false)
                }
            }
        } else {
            dismissProgress()
            showPhotoPreviewActivity()
        }
    }

    /**
     * Clears _progress only when the dialog is showing. A dialog that was hidden another way stays
     * referenced.
     */
    fun dismissProgress() {
        _progress?.let {
            if (it.isShowing) {
                _progress?.dismiss()
                _progress = null
            }
        }
    }

    /**
     * Action after adding photo
     */
    private fun afterAddPhoto() {
        when (cameraProperties.photoMode) {
            // When the layout is already set, the first added photo sends the layout broadcast.
            CameraProperties.PHOTO_MODE_SCENE -> if (cameraProperties.sceneLayout != CameraProperties.SCENE_LAYOUT_NONE && PhotoHolder.INSTANCE.photosCount() == 1) {
                sendSceneLayoutBroadcast()
            }
        }
    }

    /**
     * Check if button takePicture shall be active
     */
    fun updateShutterButton() {
        // Enabled state and alpha both follow canTakePicture.
        if (canTakePicture()) {
            findViewById<ImageButton>(R.id.shutterButton).isEnabled = true
            findViewById<ImageButton>(R.id.shutterButton).alpha = ALPHA_ENABLED
        } else {
            findViewById<ImageButton>(R.id.shutterButton).isEnabled = false
            findViewById<ImageButton>(R.id.shutterButton).alpha = ALPHA_DISABLED
        }
    }

    private fun finishedClicked() {
        // Multi mode returns the holder's camera data as the result and broadcasts
        // FINISH_AND_BLOCK. Scene mode asks through the finish dialog instead.
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            val intent = Intent()
            intent.putExtra(Constants.EXTRA_CAMERA_PHOTO_MODE, cameraProperties.photoMode)
            intent.putExtra(Constants.EXTRA_CAMERA_DATA, PhotoHolder.INSTANCE.getCameraData() as Parcelable)
            setResult(AppCompatActivity.RESULT_OK, intent)

            val broadcast = getBroadcastClose(
                CameraService.ACTION_FINISH_AND_BLOCK,
                PhotoHolder.INSTANCE.sceneId, null)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

            finish()
        } else if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            showSceneFinishDialog(_deviceOrientation)
        }
    }

    private fun checkIsSupportedDeviceOrFinish(activity: Activity): Boolean {
        // glEsVersion is a dotted version string that is parsed as a double, so "3.0" gives 3.0.
        // Anything below 3.0 shows a toast, finishes the activity and returns false.
        val openGlVersionString = (activity.getSystemService(AppCompatActivity.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo
            .glEsVersion
        if (java.lang.Double.parseDouble(openGlVersionString) < MIN_OPENGL_VERSION) {
            Log.e( TAG, "Sceneform requires OpenGL ES 3.0 later")
            Toast.makeText(activity, "Sceneform requires OpenGL ES 3.0 or later", Toast.LENGTH_LONG).show()
            activity.finish()
            return false
        }
        return true
    }

    private fun initializeARMode(arCameraFragment: ArCameraFragment) {
        setPlaneDiscoveryInstruction(true)

        val scene: Scene = arCameraFragment.arSceneView.scene

        scene.addOnUpdateListener(fun(_: FrameTime) {
            val arSceneView = arCameraFragment.arSceneView
            val frame = arSceneView.arFrame ?: return
            // Planes are checked only while the AR camera itself is tracking.
            if (frame.camera.trackingState != TrackingState.TRACKING) { // Wait for the world to be tracked.
                return
            }
            frame.getUpdatedTrackables(Plane::class.java).forEach { plane ->
                if (plane.trackingState == TrackingState.TRACKING) {
                    // a tracked plane was found, hide the discovery instruction
                    setPlaneDiscoveryInstruction(false)
                }

            }
        })
    }


  private fun showSeekBar(prevLayout: View) {
    if (seekBar == null) {
      seekBar = AutoHidingSeekBar(this)
    } else {
      findViewById<ConstraintLayout>(R.id.mainLayout).removeView(seekBar)
      seekBar = AutoHidingSeekBar(this)
    }
    seekBar!!.visibility = View.VISIBLE
    // The bar is the seek bar width by the overlap strip size, and the side strips turn it by 270
    // degrees. Constraining all four edges to the strip centres the bar over it.
    val params = ConstraintLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.overlap_seek_bar_width), resources.getDimensionPixelSize(R.dimen.overlap_size))
    when (prevLayout.id) {
      R.id.overlapStart, R.id.overlapEnd -> seekBar!!.rotation = 270F
    }
    params.leftToLeft = prevLayout.id
    params.rightToRight = prevLayout.id
    params.topToTop = prevLayout.id
    params.bottomToBottom = prevLayout.id
    findViewById<ConstraintLayout>(R.id.mainLayout).addView(seekBar, params)
    // Progress is set before the listener is attached, and the listener ignores changes that do
    // not come from the user.
    seekBar!!.setProgress((cameraProperties.overlapAlpha * 100F).toInt())
    seekBar!!.setOnSeekBarChangeListener(_seekBarChangeListener)
    seekBar!!.requestLayout()
  }

  private fun sceneFinishAndBlock(): Unit {
    if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE &&
            cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO &&
            cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING) {
      // When no photo is pending, the progress dialog is closed and the state becomes
      // STITCHING_IN_PROGRESS. Stitching is then requested with RETAKE false, and sceneFinish is
      // called. sceneFinish now sees a pending state and keeps polling until the state returns to
      // NO_PICTURE_TO_PROCESS.
      if (_lastPhotoIndexToProcess == Constants.NO_PICTURE_TO_PROCESS) {
          _finishProgress?.dismiss()
          _finishProgress = null
          _lastPhotoIndexToProcess = Constants.STITCHING_IN_PROGRESS
          // close action that starts stitching the scene images
          val closeAction = CameraService.ACTION_STITCH_IMAGES
          val intent = getBroadcastClose(closeAction, PhotoHolder.INSTANCE.sceneId, null)
          intent.putExtra("RETAKE", false)
          LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
          CameraDebug.logDebug("CameraActivity", "sceneFinish closeAction: $closeAction")
          sceneFinish(CameraService.ACTION_FINISH_AND_BLOCK, _waitForSignalOnFinishAndBlock, null)
        } else {
        // While work is still pending, a stitching error stops the wait and closes the dialog.
        // Otherwise the dialog is shown and this method runs again after 250 ms.
        if (cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING &&
                PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex() != -1) {
            _finishProgress?.dismiss()
            _finishProgress = null
          } else {
          if (_finishProgress == null) {
            _finishProgress = showProgressDialog(this, MessageUtils.getMessage(CameraTranslations.PROCESSING_PICTURES))
          }
          Handler().postDelayed({
            this@CameraActivity.sceneFinishAndBlock()
          }, 250)
        }
      }
    } else {
        // Scenes that are not stitched multi-photo scenes close directly.
        sceneFinish(CameraService.ACTION_FINISH_AND_BLOCK, _waitForSignalOnFinishAndBlock, null)
    }
  }

  private fun sceneCompleteLater() {
    sceneFinish(CameraService.ACTION_COMPLETE_LATER, false, null)
  }

  private fun sceneQuitAndReject() {
    sceneFinish(CameraService.ACTION_QUIT_AND_REJECT_AUDIT, false, null)
  }

  private fun sceneQuitAndRejectByIrService() {
    sceneFinish(CameraService.ACTION_FINISH_AND_REJECT_BY_IR_SERVICE, false, null)
  }

  private fun sceneOnCancel() {
    _showFinishDialog = false
    hideSystemUI(false)
  }

  /**
   * Closes the camera first. It finishes now when the queue is empty and either the scene is not
   * multi-photo or nothing is pending, and it always finishes for the two reject actions.
   * Otherwise it re-posts itself every 250 ms with the same arguments, and a stitching error stops
   * the loop.
   */
  internal fun sceneFinish(closeAction: Int, waitForSignalOnFinishAndBlock: Boolean, jsonResults: String?): Unit {
    _showFinishDialog = false
    val cameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
    if (cameraFragment.isCameraOpen()) {
      cameraFragment.closeCamera()
    }

    val noPictures: Boolean = !PhotoHolder.INSTANCE.hasPhotosInQueue()
    val ir = (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO)
    // 103 and 108 reject the scene, so pending pictures are not awaited
    if ((noPictures && (!ir || _lastPhotoIndexToProcess == Constants.NO_PICTURE_TO_PROCESS)) || closeAction == CameraService.ACTION_QUIT_AND_REJECT_AUDIT || closeAction == CameraService.ACTION_FINISH_AND_REJECT_BY_IR_SERVICE) {
      _finishProgress?.dismiss()
      _finishProgress = null
      CameraDebug.logDebug("CameraActivity", "no pictures")
      // Runs when the layout was only suggested, unless the scene is being completed later with
      // fewer than two photos. FINISH_AND_BLOCK fixes one photo to left-to-right and otherwise
      // uses the suggestion.
      if (!(closeAction == CameraService.ACTION_COMPLETE_LATER && PhotoHolder.INSTANCE.photosCount() < 2) && !_sceneLayoutSelected) {
        if (closeAction == CameraService.ACTION_FINISH_AND_BLOCK) {
          if (PhotoHolder.INSTANCE.photosCount() == 1)
            cameraProperties.sceneLayout = CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT
          else
            cameraProperties.sceneLayout = _suggestedSceneLayout
        }
        sendSceneLayoutBroadcast()
        val photosCount = PhotoHolder.INSTANCE.photosCount()
        // Resends every photo after the first. With three photos, indexes 1 and 2 are sent, and
        // with one photo the range 1..0 is empty.
        for (i in 1..(photosCount - 1)) {
          CameraDebug.logDebug("CameraActivity", "sceneFinish index: $i")
          sendAddPhotoBroadcast(i)
        }
      }
      val intent = getBroadcastClose(closeAction, PhotoHolder.INSTANCE.sceneId, jsonResults)
      intent.putExtra("RETAKE", PhotoHolder.INSTANCE.retake)
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      CameraDebug.logDebug("CameraActivity", "sceneFinish closeAction: ${closeAction}")
      // When the app has asked to be waited for, the close broadcast is sent but the activity
      // stays open.
      if (!waitForSignalOnFinishAndBlock) {
        if (cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO) {
          PhotoHolder.INSTANCE.retake = false
          PhotoHolder.INSTANCE.currentIndex = null
        }
        finish()
      }
    } else {
      CameraDebug.logDebug("CameraActivity", "has pictures to process")
      if (cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING &&
              PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex() != -1) {
        _finishProgress?.dismiss()
        _finishProgress = null
      } else {
        if (_finishProgress == null) {
          _finishProgress = showProgressDialog(this, MessageUtils.getMessage(CameraTranslations.PROCESSING_PICTURES))
        }
        Handler().postDelayed ({
          this@CameraActivity.sceneFinish(closeAction, waitForSignalOnFinishAndBlock, jsonResults)
        }, 250)
      }
    }
  }

  internal fun showProgress() {
    if (_finishProgress == null) {
      _finishProgress = showProgressDialog(this, MessageUtils.getMessage(CameraTranslations.PROCESSING_PICTURES))
    }
  }

  internal fun finishAndCloseButtonUpdate(alpha: Float) {
    // The finish button is enabled when any photo exists, and always in multi mode. A disabled
    // button gets at most ALPHA_DISABLED: alpha 1.0 becomes 0.25, while 0.1 during the drawer fade
    // stays 0.1.
    val isEnabled = (PhotoHolder.INSTANCE.photosCount() > 0 || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI)
    var buttonAlpha = alpha
    // a disabled button is shown at most partially opaque
    if (!isEnabled && !(alpha < ALPHA_DISABLED)) {
      buttonAlpha = ALPHA_DISABLED
    }

    val finishButton = findViewById<Button>(R.id.finishButton)
    finishButton.isEnabled = isEnabled && !_settingDrawerOpen
    finishButton.alpha = buttonAlpha
    // The finish button is shown for a stitching scene outside retake, a new multi-photo scene,
    // and multi mode.
    finishButton.visibility =
            if ((cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && !PhotoHolder.INSTANCE.retake && cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_STICHING) ||
                    (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO && cameraProperties.sceneStatus == SceneStatus.NEW.statusId) ||
                    (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI))
              View.VISIBLE
            else
              View.GONE

    val cancelButton = findViewById<Button>(R.id.cancelButton)
    // Cancel needs canCancel. It is then shown in single, multi and AR mode, in a scene with no
    // photos or during a retake, and in an editable multi-photo scene.
    cancelButton.visibility =
            if (cameraProperties.canCancel != 0 &&
                    (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SINGLE ||
                            cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI ||
                            (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && (PhotoHolder.INSTANCE.photosCount() == 0 || PhotoHolder.INSTANCE.retake)) ||
                            (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO && cameraProperties.sceneStatus == SceneStatus.EDIT.statusId) ||
                            (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR)))
              View.VISIBLE
            else
              View.GONE
    val lastPhotoView = findViewById<CameraImageView>(R.id.lastPhotoView)
    // INVISIBLE rather than GONE keeps the thumbnail's space in the layout.
    lastPhotoView.visibility =
            if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI ||
                    (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && !PhotoHolder.INSTANCE.retake)) View.VISIBLE
            else View.INVISIBLE
  }

  internal fun setSceneHelperMaxRows(): Unit {
    CameraDebug.logDebug("CameraActivity", "setSceneHelperMaxRows")
    // The four top-down and down-top layouts need two rows, and every other layout needs one. A
    // suggested layout counts while the real one is NONE.
    val sceneLayout = if (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE && _suggestedSceneLayout != CameraProperties.SCENE_LAYOUT_NONE) _suggestedSceneLayout else cameraProperties.sceneLayout
    val maxRows =
            if (sceneLayout == CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT ||
            sceneLayout == CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_RIGHT_TO_LEFT ||
            sceneLayout == CameraProperties.SCENE_LAYOUT_DOWN_TO_TOP_LEFT_TO_RIGHT ||
            sceneLayout == CameraProperties.SCENE_LAYOUT_DOWN_TO_TOP_RIGHT_TO_LEFT)
      2
    else
      1
    findViewById<CameraGalleryView>(R.id.sceneHelperView).setMaxRows(maxRows)
  }

  internal fun updateSceneHelperView() {
    CameraDebug.logDebug("CameraActivity", "updateSceneHelperView")
    if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI ||
            cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
      // Without a current index, the slot after the last photo is selected, so a last index of 2
      // selects 3.
      val currentIndex = PhotoHolder.INSTANCE.currentIndex ?: PhotoHolder.INSTANCE.getLastPhotoIndex() + 1
      findViewById<CameraGalleryView>(R.id.sceneHelperView).refreshGallery()
      findViewById<CameraGalleryView>(R.id.sceneHelperView).setCurrentIndex(currentIndex, true)
      // A single-photo variant hides the strip after refreshing it.
      if (cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO) {
        findViewById<CameraGalleryView>(R.id.sceneHelperView).visibility = View.GONE
      }
    }
  }

  internal fun sendSceneLayoutBroadcast(): Unit {
    CameraDebug.logDebug("CameraActivity","sendSceneLayoutBroadcast sceneLayout: ${cameraProperties.sceneLayout} pictureOrientation: ${CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation)}")
    val intent = Intent()
    intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    intent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
    intent.putExtra("CAMERA_ACTION", CameraService.ACTION_SCENE_LAYOUT_CHOSEN)
    intent.putExtra("SCENE_LAYOUT", cameraProperties.sceneLayout)
    intent.putExtra("PICTURE_ORIENTATION", CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation))
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
  }

  private fun setSceneLayout(): Unit {
    CameraDebug.logDebug("CameraActivity", "setSceneLayout")
    val helperLayout = findViewById<HelperLayout>(R.id.helperLayout)
    helperLayout.setSceneLayout(cameraProperties.sceneLayout)
    helperLayout.invalidate()
  }

  internal fun showSceneFinishDialog(currentDeviceAngle: Int): Unit {
    _showFinishDialog = true
    val sceneFinishOptionListener = object : SceneFinishDialog.SceneFinishOptionListener {
      override fun onFinishAndBlock() {
        sceneFinishAndBlock()
      }

      override fun onCompleteLater() {
        sceneCompleteLater()
      }

      override fun onQuitAndReject() {
        sceneQuitAndReject()
      }

      override fun onCancel() {
        sceneOnCancel()
      }
    }
    _sceneFinishDialog?.dismissAllowingStateLoss()
    if (CameraDebug.isDebug()) {
      Log.d("CameraActivity", "SceneFinishDialog orientation= $currentDeviceAngle");
    }

    // The dialog learns at creation whether finish-and-block may be offered.
    val canFinishedAndBlock = getCanFinishedAndBlock()
    _sceneFinishDialog = SceneFinishDialog.newInstance(currentDeviceAngle, canFinishedAndBlock, sceneFinishOptionListener, cameraProperties)
    _sceneFinishDialog!!.show(supportFragmentManager, "scene_finish_dialog")
  }

  internal fun getCanFinishedAndBlock(): Boolean {
    // Single-row horizontal layouts allow any photo count. A two-row layout needs one photo or an
    // even count, so three photos top-down give false and four give true. Photos must exist, and
    // no photo may be in error. Multi mode always returns true.
    val sceneLayout = if (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE && _suggestedSceneLayout != CameraProperties.SCENE_LAYOUT_NONE) _suggestedSceneLayout else cameraProperties.sceneLayout
    val oddPhotos: Boolean =
            if (sceneLayout == CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT || sceneLayout == CameraProperties.SCENE_LAYOUT_RIGHT_TO_LEFT)
              true
            else
              if (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT || cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_RIGHT_TO_LEFT)
                true
              else
                false

    return cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI ||
            (PhotoHolder.INSTANCE.photosCount() > 0 &&
                    (oddPhotos || PhotoHolder.INSTANCE.photosCount() == 1 || PhotoHolder.INSTANCE.photosCount() % 2 == 0) &&
                    PhotoHolder.INSTANCE.getAnyPhotoStatusId() != PhotoStatus.ERROR.statusId)
  }


    internal fun showCancelDialog(orientation: Int) {
        _showCancelDialog = true
        val cancelDialogOptionListener = object : CancelDialog.CancelDialogOptionListener{
            override fun onAccept() {
                _showCancelDialog = false
                // Only scene and multi mode broadcast CANCEL_AND_CLOSE. Every mode then returns
                // RESULT_CANCELED and finishes.
                if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE
                    || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
                    LocalBroadcastManager.getInstance(this@CameraActivity)
                        .sendBroadcast(
                            getBroadcastClose(
                                CameraService.ACTION_CANCEL_AND_CLOSE,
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
                hideSystemUI(false)
            }
        }
        _cancelDialog?.dismissAllowingStateLoss()

        if (CameraDebug.isDebug()) {
            Log.d("CameraActivity", "SceneFinishDialog orientation= $orientation")
        }
        _cancelDialog = CancelDialog.newInstance(
            orientation,
            cancelDialogOptionListener,
            cameraProperties.isDarkMode
        )
        _cancelDialog!!.show(supportFragmentManager, "cancel_dialog")
    }

    internal fun createOverlapPhotos() {
        CameraDebug.logDebug("CameraActivity", "createOverlapPhotos")
        // Scene orientation 0 or 180 takes the height percent from widthOfVerticalTabInPercent and
        // the width percent from heightOfHorizontalTabInPercent. Other orientations swap the two.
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
        val angleFromModel = if (cameraProperties.sceneLayout != CameraProperties.SCENE_LAYOUT_NONE)
            cameraProperties.sceneLayout
        else
            _suggestedSceneLayout
        // The preview size is read now, so this must run after layout. calculateOverlapViews
        // checks for a non-zero size before posting the work.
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

    internal fun updateOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "updateOverlapViews")
        // Old overlay images are removed first. Without computed photos the strips stay empty but
        // keep their visibility.
        clearOverlapViews()
        if (_overlapPhotos != null) {
            CameraDebug.logDebug("CameraActivity", "overlapPhotos != null")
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

            // Each computed set is used once and then released.
            _overlapPhotos?.clear()
            _overlapPhotos = null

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

    internal fun calculateOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "calculateOverlapViews")
        // With overlap off, no layout at all, or an unmeasured preview, the overlays are cleared
        // at once.
        if (!cameraProperties.showOverlap ||
            (cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE && _suggestedSceneLayout == CameraProperties.SCENE_LAYOUT_NONE) ||
            findViewById<ConstraintLayout>(R.id.previewContainer).width <= 0 ||
            findViewById<ConstraintLayout>(R.id.previewContainer).height <= 0) {
            _overlapPhotos?.clear()
            _overlapPhotos = null
            updateOverlapViews()
            return
        }
        // Removing and re-posting with a 250 ms delay on the overlap thread merges calls that
        // arrive close together into one run.
        _overlapHandler?.removeCallbacks(_overlapRunnable)
        _overlapHandler?.postDelayed(_overlapRunnable, 250)
    }

    private fun getVerticalOverlapSize(overlapSizePercent: Int?, defaultOverlapSize: Int): Int {
        // A null or -1 percent means the default dimension is used. Otherwise the size is a share
        // of the preview width, so 10 percent of 1080 gives 108 px, and any result below 1 becomes
        // 1.
        if (overlapSizePercent != null && overlapSizePercent != -1) {
            val overlapSize =
                (findViewById<ConstraintLayout>(R.id.previewContainer).width * (overlapSizePercent / 100.0)).toInt()
            return if (overlapSize > 0) overlapSize else 1
        }
        return defaultOverlapSize
    }

    private fun getHorizontalOverlapSize(overlapSizePercent: Int?, defaultOverlapSize: Int): Int {
        if (overlapSizePercent != null && overlapSizePercent != -1) {
            // Same rule as the vertical size, taken from the preview height.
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
        // One alpha from cameraProperties applies to all four strips.
        findViewById<ImageView>(R.id.overlapTop).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapStart).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapBottom).alpha = cameraProperties.overlapAlpha
        findViewById<ImageView>(R.id.overlapEnd).alpha = cameraProperties.overlapAlpha
    }

    @SuppressLint("NewApi")
    private fun clearOverlapViews() {
        CameraDebug.logDebug("CameraActivity", "clearOverlapViews")
        // Only the images are removed. Sizes and visibility stay as they are.
        findViewById<ImageView>(R.id.overlapTop).foreground = null
        findViewById<ImageView>(R.id.overlapStart).foreground = null
        findViewById<ImageView>(R.id.overlapBottom).foreground = null
        findViewById<ImageView>(R.id.overlapEnd).foreground = null
    }

    // Stitching mode: while a photo has to be taken again the overlap of the previous one is not
    // shown, and it comes back once a photo passes.
    val shutterButtonView: ImageButton
        get() = findViewById(R.id.shutterButton)
    /**
     * Another name for the same shutter button view.
     */
    val takeImageButton: ImageButton
        get() = shutterButtonView

    internal fun hideSceneOverlapButtons() {
        findViewById<ImageView>(R.id.overlapButton).visibility = View.GONE
    }

    internal fun stopOverlapImages() {
        // Drops any queued overlap work and clears the strips. startOverlapImages computes them
        // again.
        _overlapHandler?.removeCallbacks(_overlapRunnable!!)
        clearOverlapViews()
    }

    internal fun startOverlapImages() = calculateOverlapViews()

    /**
     * Runs the runnable at once on the calling thread instead of posting it.
     */
    internal fun disableSceneLayoutSelectionButtons() = SceneLayoutHideRunnable(_onPhotoChangedListener).run()

    internal fun showInfoDialog(message: String?, buttonText: String?, onOk: View.OnClickListener?) {
        // The dialog is built for the current device rotation and theme.
        InfoDIalog.newInstance(_deviceOrientation, message, onOk, cameraProperties.isDarkMode, buttonText)
            .show(supportFragmentManager, "info_dialog")
    }

    private fun createOrientationEventListener() {
        _orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
            var currentOrientation = 0
            override fun onOrientationChanged(orientation: Int) {
                // Maps the sensor angle to a quarter turn (0-3); the ranges depend on the
                // current state so the rotation does not flicker near the boundaries.
                val lastOrientation: Int = when (currentOrientation) {
                    // From upright, the sensor must reach 60 to turn to 1. On the way back from 1,
                    // it must be at most 30 or at least 330. This gap keeps the rotation from
                    // flickering near the boundaries.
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
                    // Reports the new rotation in degrees. It is stored only while the activity is
                    // in the foreground.
                    _onImageParametersListener.onOrientationChanged(lastOrientation * 90f)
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
        // The shutter is enabled only when the orientation is right and canTakePicture holds.
        findViewById<ImageButton>(R.id.shutterButton).isEnabled = !wrongOrientation && canTakePicture()
        findViewById<ImageButton>(R.id.shutterButton).alpha =
            if (!wrongOrientation && canTakePicture()) ALPHA_ENABLED else ALPHA_DISABLED
        if (wrongOrientation) {
            findViewById<ImageView>(R.id.handleButton).alpha = ALPHA_DISABLED
        } else {
            findViewById<ImageView>(R.id.handleButton).alpha = ALPHA_ENABLED
        }
    }

    /**
     * Open/Close drawer updating handle button state and drawer animation
     */
    private fun openOrCloseToDrawer() {
        _settingDrawerOpen = !_settingDrawerOpen

        // Start and end values mirror each other between calls. With _topBarHeight 100 and
        // _topDrawerStartY 0, the drawer animates 0 to -100. The flip at the end then sets
        // _topDrawerStartY to 100, so the next call animates -100 back to 0.
        val topAnimation = ValueAnimator.ofFloat(-_topDrawerStartY, _topDrawerStartY - _topBarHeight)
        topAnimation.addUpdateListener { animation ->
            val position = animation.animatedValue as Float
            // A rotated tablet drawer slides along the axis that matches its rotation, measured
            // from the middle or the far edge of mainLayout. An unrotated drawer slides
            // vertically.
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
            // The cancel and finish buttons fade as the arrow turns: 0 degrees gives 1.0, 90 gives
            // 0.5 and 180 gives 0.
            val buttonScale = (180f - angle) / 180f
            findViewById<Button>(R.id.cancelButton).alpha = buttonScale
            finishAndCloseButtonUpdate(buttonScale)
        }
        arrowAnimation.interpolator = LinearInterpolator()
        arrowAnimation.duration = 150
        topAnimation.start()
        arrowAnimation.start()
        // The flip happens after start, so the next toggle runs the reverse animation.
        _topDrawerStartY = _topBarHeight - _topDrawerStartY
        // Toggles between 0 and 180, paired with the flip of _topDrawerStartY above, so the arrow
        // rotates 0→180 on opening and 180→0 on closing.
        _angleStart = 180f - _angleStart
        // The cancel button is disabled while the drawer is open.
        findViewById<Button>(R.id.cancelButton).isEnabled = !_settingDrawerOpen
    }

    fun closeDrawer() {
        if (_settingDrawerOpen) {
            openOrCloseToDrawer()
        }
    }

    /**
     * Open PhotoReviewActivity with the current camera properties
     */
    private fun showPhotoPreviewActivity() {
        // Posted through runOnUiThread so that it can be called from a non-UI thread.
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
            // Adds the detected problems so that the review activity can show them. Its result
            // comes back under the same request code.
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
                // A review gallery gets FLAG_ACTIVITY_PREVIOUS_IS_TOP, because onCreate finishes
                // this activity right after starting it.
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

        // Once two or more photos exist and no layout is set, movement tracking stops before the
        // shot.
        if (cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId
            && cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE && PhotoHolder.INSTANCE.photosCount() >= 2
        ) {
            _sensorDataReceiver.stopMovementTracking()
        }

        val camerFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        camerFragment.takePicture(_deviceOrientation)
    }

    private fun shutterClicked() {
        closeDrawer()
        val cameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        if (cameraFragment.isCameraOpen()) {
            // In timer mode a click starts the countdown, or cancels a running one and allows
            // touches again.
            if (cameraProperties.timerMode == CameraProperties.TIMER_3_SEC) {
                if (_timerRunning) {
                    cancelCountDownTimer()
                    cancelPictureTimer()
                    windowTouchable(true)
                } else {
                    takePictureOnTimer()
                }
            } else {
                // Touches stay blocked until the picture flow allows them again. AR mode allows
                // them at once.
                windowTouchable(false)
                takePicture()
                if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_AR) {
                    windowTouchable(true)
                }
            }
        }
    }

    private fun shutterLongClicked(): Boolean {
        // Picks an image from the device gallery. onActivityResult handles it under
        // PHOTO_CHOSEN_ACTIVITY_CODE.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, Constants.PHOTO_CHOSEN_ACTIVITY_CODE)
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
            // FLAG_NOT_TOUCHABLE blocks every touch on the window. Clearing it restores the
            // shutter alpha from canTakePicture.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            findViewById<ImageButton>(R.id.shutterButton).alpha = if (canTakePicture()) ALPHA_ENABLED else ALPHA_DISABLED
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            findViewById<ImageButton>(R.id.shutterButton).alpha = ALPHA_DISABLED
        }
    }

    /**
     * Take picture with 3sec delay
     */
    private fun takePictureOnTimer() {
        val delay = TIMER_DELAY
        CameraDebug.logDebug(TAG, "takePictureOnTimer delay= $delay")
        _timerRunning = true
        setShutterDrawable(true)

        // Takes the picture once the delay has passed
        // A fresh TimerTask is created on each run because a TimerTask cannot be scheduled again
        // once it has been scheduled or cancelled. The Timer itself is kept and reused.
        _takePictureTimerTask = TakePictureTimerTask(this)
        // The picture task fires once, 3000 ms after scheduling.
        _takePictureTimer.schedule(_takePictureTimerTask, delay)

        val updateDelay = 1000L // one second.
        _countDownTimerTask = object : TimerTask() {
            var _remainingSeconds = delay

            override fun run() {
                if (_remainingSeconds > 0L) {
                    updateCountDownView(_remainingSeconds)
                }
                _remainingSeconds -= updateDelay
            }
        }

        // The countdown task runs at once and then every second. It shows 3000, 2000 and 1000 ms;
        // at 3 s the remaining time is 0, so nothing is shown, and it keeps running until
        // cancelled.
        _countDownTimer.schedule(_countDownTimerTask, 0L, updateDelay)
    }

    /**
     * Change text on the screen
     *
     * @param remainingTime milisec to take picture
     */
    private fun updateCountDownView(remainingTime: Long) {
        // Timer tasks run on the Timer's own thread, so the view update is posted to the UI
        // thread.
        runOnUiThread(UpdateCountDownRunnable(this, remainingTime))
    }
    /**
     * Cancel counting to automatically taking picture
     */
    fun cancelCountDownTimer() {
        CameraDebug.logDebug(TAG, "cancelCountDownTimer")
        // Restores the shutter icon, hides the countdown text and stops the fade before cancelling
        // the task.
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
        _timerRunning = false
    }

    /**
     * Cancel automatically taking picture
     */
    fun cancelPictureTimer() {
        CameraDebug.logDebug(TAG, "cancelPictureTimer")
        if (_takePictureTimerTask != null) {
            // Cancelling the task leaves the shared Timer usable for the next countdown.
            _takePictureTimerTask?.cancel()
        }

        _takePictureTimerTask = null

        _timerRunning = false
    }

	private fun createSettings() {
        val iCameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        findViewById<ImageView>(R.id.cameraSwitchButton).setOnClickListener {
            // The new camera's id is set only when it opens again, so the settings are saved then
            // (ImageParametersListener.onCameraOpen) and the new camera id and direction are the
            // ones stored.
            if (iCameraFragment.isCameraOpen() && !_timerRunning) {
                windowTouchable(false)
                iCameraFragment.switchCamera()
                _saveSettingsOnCameraOpen = true
                windowTouchable(true)
            }
        }
        findViewById<ImageView>(R.id.auxiliaryGridButton).setOnClickListener {
            cameraProperties.showAuxiliaryGrid = !cameraProperties.showAuxiliaryGrid
            saveCameraSettings()
            findViewById<HelperLayout>(R.id.helperLayout).invalidate()
            updateSettings()
        }
        findViewById<ImageView>(R.id.spiritLevelButton).setOnClickListener {
            cameraProperties.showSpiritLevel = !cameraProperties.showSpiritLevel
            saveCameraSettings()
            findViewById<HelperLayout>(R.id.helperLayout).invalidate()
            updateSettings()
        }
        findViewById<ImageView>(R.id.flashButton).setOnClickListener {
            if (iCameraFragment.isCameraOpen() && !_timerRunning) {
                windowTouchable(false)
                iCameraFragment.changeFlashMode()
                saveCameraSettings()
                windowTouchable(true)
            }
        }
        findViewById<ImageView>(R.id.timerButton).setOnClickListener {
            // Subtracting from TIMER_3_SEC switches between zero and TIMER_3_SEC.
            cameraProperties.timerMode = CameraProperties.TIMER_3_SEC - cameraProperties.timerMode //0,3->3,0
            saveCameraSettings()
            updateSettings()
        }
        findViewById<ImageView>(R.id.overlapButton).setOnClickListener {
            cameraProperties.showOverlap = !cameraProperties.showOverlap
            saveCameraSettings()
            calculateOverlapViews()
            updateSettings()
        }
    }

	internal fun updateSettings() {
        val fragment =
                supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        // Camera switching is possible only when the fragment reports more than one camera.
        if (fragment.cameraCount() > 1) {
            findViewById<ImageView>(R.id.cameraSwitchButton).isEnabled = true
            findViewById<ImageView>(R.id.cameraSwitchButton).alpha = ALPHA_ENABLED
        } else {
            findViewById<ImageView>(R.id.cameraSwitchButton).isEnabled = false
            findViewById<ImageView>(R.id.cameraSwitchButton).alpha = ALPHA_DISABLED
        }
        val gridDrawable: Drawable
        if (cameraProperties.showAuxiliaryGrid) {
            gridDrawable = resources.getDrawable(R.drawable.ic_grid_on, null)
        } else {
            gridDrawable = resources.getDrawable(R.drawable.ic_grid_off, null)
        }
        findViewById<ImageView>(R.id.auxiliaryGridButton).foreground = gridDrawable
        if (cameraProperties.showSpiritLevelButton) {
            val levelDrawable: Drawable
            if (cameraProperties.showSpiritLevel) {
                levelDrawable = resources.getDrawable(R.drawable.ic_level_on, null)
            } else {
                levelDrawable = resources.getDrawable(R.drawable.ic_level_off, null)
            }
            findViewById<ImageView>(R.id.spiritLevelButton).foreground = levelDrawable
            findViewById<ImageView>(R.id.spiritLevelButton).visibility = View.VISIBLE

        } else {
            findViewById<ImageView>(R.id.spiritLevelButton).visibility = View.GONE
        }

        if (cameraProperties.flashSupported) {
            findViewById<ImageView>(R.id.flashButton).isEnabled = true
            findViewById<ImageView>(R.id.flashButton).alpha = ALPHA_ENABLED
        } else {
            findViewById<ImageView>(R.id.flashButton).isEnabled = false
            findViewById<ImageView>(R.id.flashButton).alpha = ALPHA_DISABLED
        }
        val flashDrawable: Drawable
        // flash mode 1 = auto, 2 = on, anything else = off
        when (cameraProperties.flashMode) {
            1 -> flashDrawable =
                    resources.getDrawable(R.drawable.ic_flash_auto, null)

            2 -> flashDrawable =
                    resources.getDrawable(R.drawable.ic_flash_on, null)

            else ->
                flashDrawable = resources.getDrawable(R.drawable.ic_flash_off, null)
        }
        findViewById<ImageView>(R.id.flashButton).foreground = flashDrawable
        val timerDrawable: Drawable
        if (cameraProperties.timerMode == CameraProperties.TIMER_3_SEC) {
            timerDrawable = resources.getDrawable(R.drawable.ic_timer_3_sec, null)
        } else {
            timerDrawable = resources.getDrawable(R.drawable.ic_timer_off, null)
        }
        findViewById<ImageView>(R.id.timerButton).foreground = timerDrawable
        // The overlap button appears only in scene mode when showOverlapBtn is set.
        if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && cameraProperties.showOverlapBtn) {
            val overlapDrawable: Drawable
            if (cameraProperties.showOverlap) {
                overlapDrawable = resources.getDrawable(R.drawable.ic_overlap_on, null)
            } else {
                overlapDrawable = resources.getDrawable(R.drawable.ic_overlap_off, null)
            }
            val overlapButton = findViewById<ImageView>(R.id.overlapButton)
            overlapButton.visibility = View.VISIBLE
            overlapButton.foreground = overlapDrawable
        } else {
            findViewById<ImageView>(R.id.overlapButton).visibility = View.GONE
        }
    }

	private val contextPreferenceName: String
        get() = ("$localClassName${cameraProperties.sceneAuditType}")

	private fun loadPreferences() {
        val prefs = getPreferences(MODE_PRIVATE)
        // Saved values are applied only when a camera id was stored before. Otherwise
        // loadFromPrefs is false and the current values stay.
        cameraProperties.cameraId = prefs.getString("cameraId", null)
        if (cameraProperties.cameraId != null) {
            cameraProperties.loadFromPrefs = true
            cameraProperties.cameraDirection = prefs.getInt(
                "cameraDirection",
                1
            )
            cameraProperties.flashSupported =
                    prefs.getBoolean("flashSupported", false)
            cameraProperties.flashMode = prefs.getInt("flashMode", 0)
            cameraProperties.hdrMode = prefs.getInt("hdrMode", 0)
            cameraProperties.showAuxiliaryGrid =
                    prefs.getBoolean("showAuxiliaryGrid", true)
            // The overlap choice is loaded only while its button is offered.
            if (cameraProperties.showOverlapBtn) {
                cameraProperties.showOverlap =
                        prefs.getBoolean("showOverlap", true)
            }
            cameraProperties.overlapAlpha =
                    prefs.getFloat("overlapAlpha", cameraProperties.overlapAlpha)
            val prefsWithContext =
                    getSharedPreferences(contextPreferenceName, MODE_PRIVATE)
            if (cameraProperties.showSpiritLevelButton) {
                cameraProperties.showSpiritLevel = prefsWithContext.getBoolean(
                    "showSpiritLevel",
                    cameraProperties.showSpiritLevel
                )
            }
        } else {
            cameraProperties.loadFromPrefs = false
        }

        // Without the spirit level button, the spirit level is always off.
        if (!cameraProperties.showSpiritLevelButton) {
            cameraProperties.showSpiritLevel = false
        }
    }

	internal fun saveCameraSettings() {
        val prefs = getPreferences(MODE_PRIVATE)
        val ed = prefs.edit()
        ed.putString("cameraId", cameraProperties.cameraId)
        ed.putInt("cameraDirection", cameraProperties.cameraDirection)
        ed.putBoolean("flashSupported", cameraProperties.flashSupported)
        ed.putInt("flashMode", cameraProperties.flashMode)
        ed.putInt("hdrMode", cameraProperties.hdrMode)
        ed.putBoolean("showAuxiliaryGrid", cameraProperties.showAuxiliaryGrid)
        ed.putBoolean("showOverlap", cameraProperties.showOverlap)
        ed.putFloat("overlapAlpha", cameraProperties.overlapAlpha)
        cameraProperties.loadFromPrefs = true
        // apply writes in the background. loadFromPrefs is set first, so later code treats the
        // settings as saved.
        ed.apply()

        // The spirit level choice is saved in the per-audit-type file, and only when
        // spiritLevelShowRemember is set.
        if (cameraProperties.spiritLevelShowRemember) {
            val prefsWithContext =
                    getSharedPreferences(contextPreferenceName, MODE_PRIVATE)
            val edWithContext = prefsWithContext.edit()
            edWithContext.putBoolean(
                "showSpiritLevel",
                cameraProperties.showSpiritLevel
            )
            edWithContext.apply()
        }
    }

	internal fun isWrongOrientation(): Boolean {
        // True only for a multi-picture scene that is either stitched in the multi-photo variant,
        // or not stitched and not the multi-photo variant. Orientation changes must not be allowed
        // for unstitched scenes, and at least one photo must exist. The device and scene
        // orientations must also differ modulo 180, so scene 0 with device 90 is wrong and with
        // device 180 is not.
        return cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE &&
                cameraProperties.sceneVariant != CameraProperties.SCENE_VARIANT_SINGLE_PHOTO &&
                (cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING &&
                        cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO ||
                        cameraProperties.sceneTypeMultiPictureMode != CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING &&
                        cameraProperties.sceneVariant != CameraProperties.SCENE_VARIANT_MULTI_PHOTO) &&
                !(cameraProperties.changeSceneOrientationAvailable &&
                        cameraProperties.sceneTypeMultiPictureMode != CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING) &&
                PhotoHolder.INSTANCE.photosCount() > 0 &&
                _deviceOrientation % 180 != cameraProperties.sceneOrientation % 180
    }

	private fun setupDefaultPictureProblems() {
        // The definitions are added only while the list is empty, so later onCreate calls add no
        // duplicates. The message texts are the ones current at that moment.
        if (CameraPictureProblemDefinitions.isEmpty()) {
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.OK.warningId,
                        "OK",
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.BLURRY.warningId,
                        MessageUtils.getMessage(CameraTranslations.BLURRY, "BLURRY"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.OVEREXPOSED.warningId,
                        MessageUtils.getMessage(CameraTranslations.OVEREXPOSED, "OVEREXPOSED"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.LOW_LIGHT.warningId,
                        MessageUtils.getMessage(CameraTranslations.LOW_LIGHT, "LOW_LIGHT"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.INCORRECT_EXPOSITION.warningId,
                        MessageUtils.getMessage(CameraTranslations.INCORRECT_EXPOSITION, "INCORRECT_EXPOSITION"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.STITCHING_ERROR.warningId,
                        MessageUtils.getMessage(CameraTranslations.STITCHING_ERROR, "STITCHING_ERROR"),
                        0f
                    )
                )
        }
    }

	internal fun canTakePicture(): Boolean {
        // Shooting needs either no stitching error or a retake in progress, and the photo limit
        // must not be reached.
        return (PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex() == -1 || PhotoHolder.INSTANCE.retake) && !isMaxNumberOfPhotosReached
    }

	internal val isMaxNumberOfPhotosReached: Boolean
        get() = cameraProperties.maxPhotosCount > -1 &&
                cameraProperties.maxPhotosCount <= PhotoHolder.INSTANCE.photosCount()

    // Resizes the dialog window to wrap its content
    private fun doKeepDialog(dialog: Dialog) {
        // Copies the current window attributes so that only the width and height change.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.getWindow()!!.setAttributes(lp)
    }
}
