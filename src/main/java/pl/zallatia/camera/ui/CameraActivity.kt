package pl.zallatia.camera.ui

import android.animation.ValueAnimator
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
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.IBarcodeScaner
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.photoServices.Histogram
import pl.zallatia.camera.util.photoServices.PhotoQualityManager

class CameraActivity : AppCompatActivity(), ICameraActivity, ActivityCompat.OnRequestPermissionsResultCallback {

    private var _progress: AlertDialog? = null
    private var _settingDrawerOpen = false
    private var _barcodeScaner: IBarcodeScaner? = null
    private var _orientationListener: OrientationEventListener? = null
    private var _deviceOrientation = 0
    private var _angleStart = 0f
    private var _topDrawerStartY = 0f
    private var seekBar: AutoHidingSeekBar? = null
    override var cameraProperties: CameraProperties = CameraProperties(0)
    private var _overlapPhotos: OverlapPhotos? = null

    private var _appRequestReceiver: AppRequestReceiver? = null

    // dialogi
    private var _cancelDialog: CancelDialog? = null
    private var _finishProgress: AlertDialog? = null
    private var _sceneFinishDialog: SceneFinishDialog? = null

    private var _topBarHeight = 0f
    var _fadeAnimator: ValueAnimator? = null
    private var _imageFilePath: String? = null

    var _showProgress = false
    var _showCancelDialog = false
    private var _showFinishDialog = false
    var _outerDialogShown = false //flaga do używania w sytuacji gdy dialogi przekazane są z zewnątrz

    var _maxNumberOfPhotosReached = false

    // timery
    private val _takePictureTimer = Timer()
    private val _countDownTimer = Timer()
    private var _takePictureTimerTask: TimerTask? = null
    private var _countDownTimerTask: TimerTask? = null
    private var _timerRunning = false

    private var _overlapThread: HandlerThread? = null
    private var _overlapHandler: Handler? = null
    private var _calculatedHorizontalOverlapSize = 0
    private var _calculatedVerticalOverlapSize = 0

    // służy do obracania się interfejsu
    private var rotateViewsHandler: Handler? =  Handler()
    var rotateViewsRunnable: Runnable? = null

    private var _isTablet = false
    private var _testMode = false
    private var _waitForSignalOnFinishAndBlock = false
    private var _permissionsRequested = false

    // czułość czujnika
    private var _pitchTolerance = 10
    private var _rollTolerance = 10

    private lateinit var _sensorDataReceiver: SensorDataReceiver
    var _accelerationX = 0f

    var _accelerationY = 0f
    private var _permissionHandler: PermissionHandler? = null

    private var _overlapRunnable: Runnable? = OverlapRunnable(this)

    // zmiana przezroczystosci nakladki suwakiem
    private val _seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // The slider runs 0..100 and maps onto an alpha of 0.0..1.0, e.g. progress 25
                // gives 0.25. Only user drags update it, so setting the progress from code does
                // not write the value back.
                cameraProperties.overlapAlpha = progress.toFloat() / 100
                updateOverlapOpacity()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Settings are saved once when the drag ends rather than on every progress step.
            saveCameraSettings()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }
    }

    private val _onImageParametersListener: IOnImageParametersListener =
            OnImageParametersListener(this)

    private var _suggestedSceneLayout = -1

    /**
     * ustawia polozenie, obrot i przesuniecie przycisku ukladu sceny wedlug orientacji urzadzenia
     */
    internal fun setupSceneLayoutView() {
        // Reads width and height before they are laid out again, so the shift uses the current
        // measured size; if the view has not been measured yet both are 0 and no shift is applied.
        val sceneLayoutView = findViewById<Button>(R.id.sceneLayoutView)
        val sceneLayoutLayoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        val bottomMargin = resources.getDimensionPixelSize(R.dimen.scene_layout_view_margin)
        val bottomMarginTablet = resources.getDimensionPixelSize(R.dimen.scene_layout_view_margin_end)
        sceneLayoutLayoutParams.setMargins(bottomMargin, bottomMargin, bottomMargin, bottomMargin)
        var xMove = 0f
        var yMove = 0f
        // Each orientation anchors the button to a different corner of previewContainer so it
        // stays at the same physical corner as the device turns. Any value other than 0, 90 or 180
        // is handled as 270.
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
            // The button is rotated about its center, so at 90 and 270 degrees its laid-out box
            // and drawn box differ by (width - height). Shifting by half that difference in each
            // axis lines the rotated edge up with the constrained corner; e.g. width 200, height
            // 80 gives xMove -60 and yMove 60 here.
            xMove = -(sceneLayoutView.width - sceneLayoutView.height) / 2f
            yMove = (sceneLayoutView.height - sceneLayoutView.width) / 2f
        } else if (_deviceOrientation == 180) {
            sceneLayoutLayoutParams.topToTop = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.startToStart = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.setMarginStart(bottomMarginTablet)
            }
            // At 180 degrees the rotated box has the same size as the laid-out one, so no shift is
            // needed.
            xMove = 0f
            yMove = 0f
        } else {
            sceneLayoutLayoutParams.topToTop = findViewById<ConstraintLayout>(R.id.previewContainer).id
            sceneLayoutLayoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.previewContainer).id
            if (_isTablet) {
                sceneLayoutLayoutParams.topMargin = bottomMarginTablet
            }
            // Mirror of the 90-degree shift: the same half-difference is applied with opposite
            // signs because the button is anchored to the top-end corner instead of the
            // bottom-start one.
            xMove = (sceneLayoutView.width - sceneLayoutView.height) / 2f
            yMove = -(sceneLayoutView.height - sceneLayoutView.width) / 2f
        }
        sceneLayoutView.layoutParams = sceneLayoutLayoutParams
        sceneLayoutView.rotation = _deviceOrientation.toFloat()
        sceneLayoutView.translationX = xMove
        sceneLayoutView.translationY = yMove
    }

    /**
     * The photo is analysed if at least one of the underexposure, overexposure or blur checks is
     * turned on in cameraProperties.
     */
    internal fun shouldAnalizePhoto(): Boolean {
        return Histogram.shouldCheckThresholdUnderexposureOfPicture(
            cameraProperties
        ) || Histogram.shouldCheckThresholdOverexposedOfPicture(cameraProperties)
                || PhotoQualityManager.shouldCheckThresholdBlurOfPicture(cameraProperties)
    }

    internal fun sendAddPhotoBroadcast(photoIndex: Int) {
        // Uses camera action 2 by default.
        sendAddPhotoBroadcast(photoIndex, 2)
    }

    /**
     * All scene broadcasts share the same action and category and carry SCENE_ID and
     * CAMERA_ACTION; the receiver tells them apart by CAMERA_ACTION.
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
        // Sent through LocalBroadcastManager, so only receivers registered inside this process get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    private fun sendDetectPhotoBroadcast(photoIndex: Int) {
        CameraDebug.logDebug(TAG, "sendDetectPhotoBroadcast index: $photoIndex")
        val cameraIntent = Intent()
        cameraIntent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT)
        cameraIntent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
        // Action 17 marks a detection request; otherwise the payload matches the add-photo
        // broadcast.
        cameraIntent.putExtra("CAMERA_ACTION", 17)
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
        // Unlike the add and detect broadcasts, this one sends no PICTURE_ORIENTATION.
        cameraIntent.putExtra("CAMERA_ACTION", 13)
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
        cameraIntent.putExtra("CAMERA_ACTION", 16)
        // Sends the photo index and results instead of PHOTO_DATA; jsonResults may be null.
        cameraIntent.putExtra("PHOTO_INDEX", photoIndex)
        cameraIntent.putExtra("JSON_RESULTS", jsonResults)
        LocalBroadcastManager.getInstance(this).sendBroadcast(cameraIntent)
    }

    var _lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS

    private val _onPhotoChangedListener = OnPhotoChangedListener(this)

    /**
     * obsluguje zadania akcji zglaszane przez galerie
     */
    private val _onActionRequestListener: IOnActionRequestListener =
        object : IOnActionRequestListener {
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
                // The flag is set before the dialog is shown, so it records that progress was
                // asked for even while the dialog reference is being replaced.
                _showProgress = true
                _progress = showProgressDialog(this@CameraActivity, message)
            }

            override fun hideProgress() {
                _showProgress = false
                // Safe to call when no dialog is shown; the reference is cleared so a later call
                // does nothing.
                if (_progress != null) {
                    _progress?.dismiss()
                    _progress = null
                }
            }

            override fun onBeforeShowOuterDialog(){
                // While this flag is set, a dialog supplied from outside is on screen.
                _outerDialogShown = true
            }

            override fun onAfterCloseOuterDialog(){
                _outerDialogShown = false
            }

            override fun waitForSignalOnFinishAndBlock(wait: Boolean) {
                // The gallery uses this to ask the activity to hold off finishing until it is
                // signalled.
                _waitForSignalOnFinishAndBlock = wait
            }
        }

    private var _inForeground = true

    private var _sceneLayoutSelected = true

    companion object {
        const val ALPHA_DISABLED = 0.25f
        const val ALPHA_ENABLED = 1.0f
        private const val MIN_OPENGL_VERSION = 3.0
        private const val TAG = "CameraActivity"
        /**
         * Delay in milliseconds used for the picture timer, i.e. 3 seconds.
         */
        private const val TIMER_DELAY = 3000L
        private val PERMISSIONS = ArrayMap<String, String>()

        init {
            // Each required permission maps to the message shown to the user when it is missing.
            PERMISSIONS["android.permission.WRITE_EXTERNAL_STORAGE"] = "Wymaga uprawnie\u0144 do karty pami\u0119ci"
            PERMISSIONS["android.permission.CAMERA"] = "Wymaga uprawnie\u0144 do aparatu"
        }
    }

}
