/*
 * Drives a camera2 device for a photo screen: it picks a camera and output sizes, opens the
 * device, runs a repeating preview, and takes JPEG stills that are decoded, cropped or scaled,
 * rotated, and handed to PhotoHolder and the picture listener. openCamera sizes the outputs and
 * asks CameraManager to open the device. The device state callback then builds the preview
 * session, and that session's results all pass through one shared capture callback. That callback
 * reads the _cameraState field to sequence a shot: takePicture starts an autofocus lock, incoming
 * results move the state on until a still capture is sent, and the image reader's listener
 * restores the preview. While previewing, snapshots of the preview view go to a separate thread
 * for light checks or barcode handling, with a one-permit semaphore pairing openCamera and
 * closeCamera with the device callbacks.
 */
package pl.zallatia.camera.basic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraController
import pl.zallatia.camera.ICameraSceneView
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.IZoomListener
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.CompareSizesByArea
import pl.zallatia.camera.util.ExifService
import pl.zallatia.camera.util.ImageTools
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.photoServices.Histogram

/**
 * The activity passed in must be non-null and a FragmentActivity, because init dereferences it
 * with !! and casts it. The scene view may be null at construction, but several methods later
 * dereference it with !!.
 */
class CameraController2(activity: ICameraActivity?, previewTextureView: ICameraSceneView?) : ICameraController {
    private var activity: ICameraActivity? = null
    private var previewTextureView: ICameraSceneView? = null
    private var cameraProperties: CameraProperties

    override var afterPictureTakenListener: AfterPictureTakenListener? = null
    override var onImageParametersListener: IOnImageParametersListener? = null

    private val _activity: FragmentActivity
    /**
     * Set by openCamera. Every session callback, capture callback and image listener is delivered
     * on this handler's thread, so process() and onImageAvailable run there.
     */
    private var _backgroundHandler: Handler? = null
    private var _cameraCaptureSession: CameraCaptureSession? = null
    private var _cameraManager: CameraManager
    private lateinit var _captureRequestBuilder: CaptureRequest.Builder
    /**
     * Read and written by the capture callback, lockFocus, unlockFocus and the still capture's own
     * callback. In STATE_PICTURE_TAKEN no branch of process() matches, so results are ignored
     * until something sets STATE_PREVIEW again.
     */
    private var _cameraState = STATE_PREVIEW
    private var _selectedCameraDevice: CameraDevice? = null
    /**
     * One permit. openCamera takes it and onOpened or onClosed gives it back. When the camera is
     * open, closeCamera takes it and onClosed gives it back.
     */
    private val _cameraOpenCloseLock = Semaphore(1)

    private var _cameraCount: Int
    private var _cameraSensorOrientation = 0
    private var _deviceOrientation = 0
    private lateinit var _currentPreviewSize: Size
    private var _imageReader: ImageReader? = null
    private var _surface: Surface? = null

    private var _hardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
    /**
     * Both are lateinit and are filled only by setUpCameraOutputs, so setAFMode and setAEFlashMode
     * need that method to have found a camera first.
     */
    private lateinit var _afModes: IntArray
    private lateinit var _aeModes: IntArray
    /**
     * Written by every setAFMode call. When true, the focus-lock state skips waiting for an AF
     * state and captures at once.
     */
    private var _afModeOff = true
    private var _legacy = true

    /**
     * The digital zoom window, set by the zoom listener. It is copied into each preview, lock,
     * unlock and still request so zoom survives request rebuilding, and switchCamera clears it.
     */
    private var _crop: Rect? = null
    /**
     * Computed in setUpCameraOutputs and read by getAppropriateBitmap. A value of 1 means the
     * decoded JPEG is kept at its captured size.
     */
    private var _scalePhoto = 1.0f
    /**
     * Counts results seen in STATE_WAITING_LOCK with passive focus. It is reset to 0 whenever a
     * still capture is started from the state machine.
     */
    private var _aeSetTryCount = 0

    /**
     * Ensures at most one light snapshot is pending. It is set in process() before posting and
     * cleared at the end of LightRunnable.run.
     */
    private var _lightCheckInProgress = false
    private var _lightHandler: Handler? = null
    private var _lightThread: HandlerThread? = null

    /**
     * Runs on the light thread with the latest preview snapshot. In barcode mode the snapshot goes
     * to afterPictureTaken. Otherwise its light level is computed and the listener hears only when
     * the level differs from the last one reported.
     */
    private inner class LightRunnable : Runnable {
        var _bitmap: Bitmap? = null

        override fun run() {
            if (_bitmap != null) {
                if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_BARCODE) {
                    afterPictureTakenListener?.afterPictureTaken(_bitmap!!)
                } else {
                    // The true flag and cameraProperties are passed straight to Histogram; their
                    // effect is decided there.
                    val light = Histogram.checkLight(_bitmap!!, true, cameraProperties)
                    if (_lastLight != light) {
                        _lastLight = light
                        onImageParametersListener?.lightChanged(light)
                    }
                }
            }
            // Drops any further queued posts of this same runnable before clearing the flag, so
            // the next preview result can post a fresh snapshot.
            _lightHandler?.removeCallbacks(this)
            _lightCheckInProgress = false
        }
    }

    private val _lightRunnable = LightRunnable()

    /**
     * Shared by the preview repeating request, lockFocus, unlockFocus and the precapture requests.
     * Both partial and total results go through process(), so each callback of either kind
     * advances the state machine once.
     */
    private val cameraCaptureCallback = object: CaptureCallback() {
        // Start of the current throttle window used by skip(). It begins at construction time.
        private var _beginTime: Long = SystemClock.elapsedRealtime()
        private val SLEEP_TIME: Long = 400

        private fun process(result: CaptureResult) {
            if (CameraDebug.isDebug() && oldCameraState != _cameraState) {
                Log.d(TAG, "cameraState $oldCameraState -> $_cameraState")
            }
            // Kept only so the debug log above prints a transition when the state changes.
            oldCameraState = _cameraState

            when (_cameraState) {
                STATE_PREVIEW -> {
                    // Light checks start only in the four listed photo modes, when none is pending
                    // and skip() allows one. Because && short-circuits, skip() and its timer reset
                    // run only after the mode and pending checks pass.
                    if (((cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE
                                    || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SINGLE
                                    || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI)
                                || cameraProperties.photoMode == CameraProperties.PHOTO_MODE_BARCODE)
                            && !_lightCheckInProgress && !skip()) {
                        _lightCheckInProgress = true
                        // A 600x800 snapshot taken on the camera handler thread; the heavier
                        // histogram work is done on the light thread.
                        _lightRunnable._bitmap = previewTextureView!!.getBitmap(LIVE_CHECK_IMAGE_WIDTH, LIVE_CHECK_IMAGE_HEIGHT)
                        _lightHandler?.post(_lightRunnable)
                    }
                }
                // Entered from lockFocus after the AF START trigger. Locked states, focused or
                // not, capture at once. Passive focus is retried through _aeSetTryCount. Any other
                // state, including null, leaves everything unchanged until a later result.
                STATE_WAITING_LOCK -> {
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    if (CameraDebug.isDebug()) {
                        Log.d(TAG, "afState $afState")
                    }

                    // With no usable AF mode there is no lock to wait for.
                    if (_afModeOff) {
                        _aeSetTryCount = 0
                        _cameraState = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                            || _aeSetTryCount > MAX_AE_SET_TRY_COUNT) {

                        // Worked count: with every result PASSIVE_FOCUSED, the first eleven raise
                        // _aeSetTryCount from 0 to 11. The twelfth finds 11 > 10 and captures. A
                        // locked state captures on its first result.
                        if (afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                                || _aeSetTryCount > MAX_AE_SET_TRY_COUNT) {
                            _aeSetTryCount = 0
                            _cameraState = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        } else {
                            _aeSetTryCount++
                        }
                    }
                }
                // Moves on once auto-exposure reports precapture running or flash required, or
                // when the device gives no AE state at all.
                STATE_WAITING_PRECAPTURE -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (CameraDebug.isDebug()) {
                        Log.d(TAG, "aeState $aeState")
                    }

                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        _cameraState = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                // Waits for AE to leave the precapture state, or for a missing AE state, and then
                // sends the still capture. Setting STATE_PICTURE_TAKEN first keeps later results
                // from sending a second one.
                STATE_WAITING_NON_PRECAPTURE -> {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (CameraDebug.isDebug()) {
                        Log.d(TAG,"aeState $aeState")
                    }
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        _cameraState = STATE_PICTURE_TAKEN
                        _aeSetTryCount = 0
                        captureStillPicture()
                    }
                }
            }
        }

        // Partial results are fed to the same state machine, so a state change can happen before
        // the full result arrives.
        override fun onCaptureProgressed(session: CameraCaptureSession,
                                         request: CaptureRequest,
                                         partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            process(result)
        }

        // Returns true while under 400 ms has passed since _beginTime, and restarts the window
        // when it allows a check. Example: with _beginTime at 1000, a call at 1300 gives delta 300
        // and returns true. A call at 1450 gives delta 450, moves _beginTime to 1450 and returns
        // false.
        fun skip(): Boolean {
            val delta = SystemClock.elapsedRealtime() - _beginTime
            if (delta >= SLEEP_TIME) {
                _beginTime = SystemClock.elapsedRealtime()
            }

            return delta < SLEEP_TIME
        }
    }

    private val _cameraStateCallback = object : CameraDevice.StateCallback() {
        // The lock taken in openCamera is released first. The session is then requested, and the
        // device is recorded as selected only afterwards, so isCameraOpen turns true once this
        // callback has run.
        override fun onOpened(cameraDevice: CameraDevice) {
            CameraDebug.logDebug(TAG, "_cameraStateCallback.onOpened")
            openCloseUnlock()
            createCameraPreviewSession(cameraDevice)
            _selectedCameraDevice = cameraDevice
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            CameraDebug.logDebug(TAG, "_cameraStateCallback.onDisconnected")
            // The device is given up as closeCamera does, so onClosed frees the resources and
            // releases the lock: the one openCamera took if the device never opened, else the
            // one taken here (or by a closeCamera already under way).
            if (isCameraOpen()) _cameraOpenCloseLock.tryAcquire()
            _cameraCaptureSession = null
            _selectedCameraDevice = null
            cameraDevice.close()
        }

        override fun onClosed(cameraDevice: CameraDevice) {
            CameraDebug.logDebug(TAG, "_cameraStateCallback.onClosed isCameraOpen: ${isCameraOpen()}")
            // Resources are freed here only when no device is selected. closeCamera and
            // onDisconnected clear the device before closing it, so this path runs after either.
            if (!isCameraOpen()) {
                CameraDebug.logDebug(TAG, "_cameraStateCallback.onClosed")
                _surface?.release()
                _imageReader?.close()
                _imageReader = null
                _lightHandler?.removeCallbacks(_lightRunnable)
                _lightThread?.quitSafely()
                _lightThread?.join()
                _lightHandler = null
                _lightThread = null
            }
            // This balances the acquire in closeCamera or onDisconnected when the camera was open
            // at the time of that call, or else the one in openCamera.
            openCloseUnlock()
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            CameraDebug.logDebug(TAG, "_cameraStateCallback.onError")
            val errorMessage = when (error) {
                ERROR_CAMERA_IN_USE ->
                    "Camera device is in use already."
                ERROR_MAX_CAMERAS_IN_USE ->
                    "The system-wide limit for number of open cameras has been reached."
                ERROR_CAMERA_DISABLED ->
                    "Camera device could not be opened due to a device policy."
                ERROR_CAMERA_DEVICE ->
                    "Camera device has encountered a fatal error."
                ERROR_CAMERA_SERVICE ->
                    "Camera service has encountered a fatal error."
                else ->
                    "Unknown error."
            }
            CameraDebug.logException(TAG, "error: $errorMessage")

            // The listener hears about the error before the device is given up.
            afterPictureTakenListener?.afterError(error, errorMessage)
            // A device in error, opened or not, is given up as on a disconnection.
            onDisconnected(cameraDevice)
        }
    }

    /**
     * Previous state, used only for the transition log in process().
     */
    var oldCameraState = STATE_PREVIEW

    /**
     * Starts at -2, so the first light value that differs from -2 is reported.
     */
    private var _lastLight = -2

    /**
     * Uses the system resources' smallest screen width: 600 dp or more counts as a tablet. It is
     * recomputed on each read.
     */
    private val isTablet: Boolean
        get() {
            val resources = Resources.getSystem()

            val configuration = resources.getConfiguration()

            return configuration.smallestScreenWidthDp >= 600
        }

    /**
     * Properties come from the activity once. The camera count is read once here and camerasCount
     * returns that value later.
     */
    init {
        this.activity = activity
        this.previewTextureView = previewTextureView
        cameraProperties = activity!!.cameraProperties

        _activity = activity as FragmentActivity
        _cameraManager = _activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        _cameraCount = _cameraManager.getCameraIdList().size

        // The zoom factor is clamped to the range from 1 to the device's maximum digital zoom. A
        // centred crop of the active array is then pushed into the repeating preview request. If
        // the sensor size or maximum zoom is missing, nothing is applied and the factor comes back
        // unclamped.
        previewTextureView?.setZoomListener(object : IZoomListener {
            override fun onZoom(zoom: Float): Float {
                var value = zoom
                val characteristics = _cameraManager.getCameraCharacteristics(cameraProperties.cameraId!!)
                val sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                if (sensorRect != null && maxZoom != null)
                {
                    // Example: a requested 8.0 on a device whose maximum is 4.0 becomes 4.0, and
                    // 0.5 becomes 1.0.
                    if (value > maxZoom)
                        value = maxZoom

                    if (value < 1)
                        value = 1f

                    // Example: a 4000x3000 active array at zoom 2 gives cropWidth 4000-2000=2000
                    // and cropHeight 3000-1500=1500, so cropX is 1000 and cropY is 750. The crop
                    // is Rect(1000, 750, 3000, 2250), a centred 2000x1500 window.
                    val cropWidth = sensorRect.width() - Math.round(sensorRect.width() / value)
                    val cropHeight = sensorRect.height() - Math.round(sensorRect.height() / value)
                    val cropX: Int = cropWidth / 2
                    val cropY: Int = cropHeight / 2
                    _crop = Rect(cropX, cropY, sensorRect.width() - cropX, sensorRect.height() - cropY)
                    // _captureRequestBuilder is lateinit and is first set in
                    // createCameraPreviewSession, so this path expects a preview session to have
                    // been built.
                    _captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, _crop)
                    _cameraCaptureSession?.setRepeatingRequest(_captureRequestBuilder.build(),
                        cameraCaptureCallback, _backgroundHandler)
                }
                // The clamped factor is returned so the caller can keep its own zoom state within
                // the limits.
                return value
            }
        })
    }

    /**
     * Returns true only when the open request was handed to CameraManager. The device itself
     * arrives later in onOpened on the given handler. Returns false when either permission is
     * missing or opening throws CameraAccessException.
     */
    override fun openCamera(previewSize: Size, requestPermission: Boolean, handler: Handler): Boolean {
        _currentPreviewSize = previewSize
        _backgroundHandler = handler

        // A fresh light thread and handler are created on each call. onClosed and closeCamera quit
        // them and null them when resources are freed.
        _lightThread = HandlerThread("LightThread")
        _lightThread!!.start()
        _lightHandler = Handler(_lightThread!!.looper)

        if (CameraDebug.isDebug()) {
            Log.d(TAG, "openCamera previewSize= $previewSize requestPermission= $requestPermission")
        }
        // Both the camera and the write-storage permissions must already be granted. No permission
        // is requested from here.
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // setUpCameraOutputs must run first: it picks the camera id, fills
                // cameraProperties.previewSize used by configureTransform, and creates the image
                // reader that the preview session later includes.
                setUpCameraOutputs(_currentPreviewSize)
                configureTransform(_currentPreviewSize.width, _currentPreviewSize.height)
                try {
                    // Waits up to CAMERA_OPEN_CLOSE_LOCK_TIMEOUT_MS for a previous open or close
                    // to finish. On timeout openCloseLock throws a RuntimeException rather than
                    // returning false.
                    openCloseLock(CAMERA_OPEN_CLOSE_LOCK_TIMEOUT_MS)
                    if (CameraDebug.isDebug()) {
                        Log.d(TAG, "cameraManager.openCamera")
                    }
                    _cameraManager.openCamera(cameraProperties.cameraId!!, _cameraStateCallback, _backgroundHandler)
                    return true
                } catch (e: CameraAccessException) {
                    Log.e(TAG, "$e")
                    // No device was opened, so no callback will release the lock taken above.
                    openCloseUnlock()
                } catch (e: InterruptedException) {
                    throw RuntimeException("Interrupted while trying to lock camera opening.",
                        e)
                }
            }
        }
        return false
    }

    /**
     * If the camera was open, the permit taken here is kept and released by onClosed, which also
     * frees the reader, surface and light thread. If it was not open, everything is freed and the
     * permit is released here.
     */
    override fun closeCamera() {
        // Sampled before the session and device are cleared below, because the clearing makes
        // isCameraOpen false.
        val isCameraOpen = isCameraOpen()
        try {
            openCloseLock(null)
            // Stops the repeating preview and drops in-flight captures before closing the session
            // and then the device.
            _cameraCaptureSession?.stopRepeating()
            _cameraCaptureSession?.abortCaptures()
            _cameraCaptureSession?.close()
            _cameraCaptureSession = null
            _selectedCameraDevice?.close()
            _selectedCameraDevice = null
            if (!isCameraOpen) {
                _surface?.release()
                _imageReader?.close()
                _imageReader = null
                _lightHandler?.removeCallbacks(_lightRunnable)
                _lightThread?.quitSafely()
                _lightThread?.join()
                _lightHandler = null
                _lightThread = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            if (!isCameraOpen) {
                openCloseUnlock()
            }
        }
    }

    /**
     * Only updates state: clearing cameraId makes the next setUpCameraOutputs pick the first
     * suitable camera facing the new direction. The camera must be closed and reopened for the
     * switch to take effect. Any direction other than back, external included, becomes back.
     */
    override fun switchCamera() {
        previewTextureView?.resetZooming()
        _crop = null
        cameraProperties.cameraId = null
        if (cameraProperties.cameraDirection == CameraCharacteristics.LENS_FACING_BACK) {
            cameraProperties.cameraDirection = CameraCharacteristics.LENS_FACING_FRONT
        } else {
            cameraProperties.cameraDirection = CameraCharacteristics.LENS_FACING_BACK
        }
    }

    /**
     * Cycles SINGLE to TORCH to OFF and back to SINGLE; any other value goes to SINGLE.
     * setAEFlashMode turns these into AE modes on the next request it builds.
     */
    override fun changeFlashMode() {
        when (cameraProperties.flashMode) {
            CameraMetadata.FLASH_MODE_SINGLE -> cameraProperties.flashMode = CameraMetadata.FLASH_MODE_TORCH
            CameraMetadata.FLASH_MODE_TORCH -> cameraProperties.flashMode = CameraMetadata.FLASH_MODE_OFF
            else -> cameraProperties.flashMode = CameraMetadata.FLASH_MODE_SINGLE
        }
    }

    override fun isCameraOpen(): Boolean {
        return (_selectedCameraDevice != null)
    }

    override fun camerasCount(): Int {
        return _cameraCount
    }

    /**
     * Records the orientation used for the JPEG and starts the shot through lockFocus; the rest of
     * the sequence runs in the capture callback.
     */
    override fun takePicture(orientation: Int) {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "takePicture orientation= $orientation")
        }
        _deviceOrientation = orientation

        // && binds tighter than ||, so the scene orientation is taken for the first photo, or when
        // the single held photo is being retaken.
        if (PhotoHolder.INSTANCE.photosCount() == 0 || PhotoHolder.INSTANCE.photosCount() == 1 && PhotoHolder.INSTANCE.retake) {
            cameraProperties.sceneOrientation = _deviceOrientation
        }
        lockFocus()
    }

    override fun playShutterSound() {
    }

    /**
     * Only drops the references. Later calls that dereference previewTextureView or activity with
     * !! would throw.
     */
    override fun onDestroy() {
        activity = null
        previewTextureView = null
    }

    //LOCK
    private fun lockFocus() {
        // Resets the AF trigger to IDLE and restarts the repeating preview, then sends a single
        // capture carrying AF START and switches to STATE_WAITING_LOCK. Exceptions of any kind are
        // only logged.
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "lockFocus")
        }
        try {
            if (_backgroundHandler != null) {
                Log.d(TAG, "backgroundHandler")
            }
            _captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)

            if (_crop != null) {
                _captureRequestBuilder!!.set(CaptureRequest.SCALER_CROP_REGION, _crop)
            }

            // The repeating request is rebuilt while the trigger is IDLE, so repeated frames do
            // not restart autofocus.
            _cameraCaptureSession?.setRepeatingRequest(_captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)

            _captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            // The state is set before the START capture is sent, so its results are already
            // handled by the focus-lock branch.
            _cameraState = STATE_WAITING_LOCK
            _cameraCaptureSession?.capture(_captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }
    }

    /**
     * Builds a still-capture-template request on the preview surface. It sends it once and as the
     * new repeating request, then sends one capture with the AE precapture trigger set to START.
     * Failures are logged without changing _cameraState.
     */
    private fun runPrecaptureSequence() {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "runPrecaptureSequence")
        }
        try {
            val captureRequestBuilder = _selectedCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)

            setAFMode(captureRequestBuilder)
            setAEFlashMode(captureRequestBuilder)
            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
            if (_crop != null) {
                _captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, _crop)
            }

            captureRequestBuilder.addTarget(_surface!!)

            _cameraCaptureSession?.capture(captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
            _cameraCaptureSession?.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
            // The builder is changed after the repeating request was built, so only this single
            // capture carries the START trigger.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            _cameraCaptureSession?.capture(captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
        } catch (e: CameraAccessException) {
            CameraDebug.logException(TAG, "failed to precapture\nreason: ${e.reason}\nmessage: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * The index into ORIENTATIONS is the device orientation divided by 90, with 4 added for a
     * front camera. Example: back camera at 90 gives index 1, value 0, and with sensor 90 gives
     * (0+90+270)%360=0. Front camera at 0 gives index 4, value 90, and with sensor 270 gives
     * (90+270+270)%360=270. An index missing from the table reads as 0.
     */
    private fun setOrientation(captureRequestBuilder: CaptureRequest.Builder) {
        var orientationIndex = _deviceOrientation
        if (cameraProperties.cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
            orientationIndex = orientationIndex / 90 + 4
        } else {
            orientationIndex = orientationIndex / 90
        }
        val jpegOrientation = (ORIENTATIONS.get(orientationIndex) + _cameraSensorOrientation + 270) % 360
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "sensorOrientation= ${_cameraSensorOrientation}  deviceOrientation= ${this._deviceOrientation}  jpegOrientation= $jpegOrientation     [rotation= $orientationIndex  orientation=${ORIENTATIONS.get(orientationIndex)}]")
        }
        captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
    }

    /**
     * Builds a still request that targets only the image reader. It applies quality, crop, JPEG
     * orientation, AF and AE, stops the repeating preview and sends one capture. Without a device,
     * a reader or a reader surface it goes straight back to preview through unlockFocus.
     */
    private fun captureStillPicture() {
        CameraDebug.logDebug(TAG, "captureStillPicture")
        try {
            if (_selectedCameraDevice == null || _imageReader == null) {
                unlockFocus()
                return
            }
            val surface = _imageReader!!.surface
            if (surface == null) {
                unlockFocus()
                return
            }
            // A fresh builder is used, so the preview builder keeps its own AF trigger and target
            // settings.
            val captureBuilder = _selectedCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder.addTarget(_imageReader!!.surface)
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, cameraProperties.photoQuality.toByte())
            captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)

            if (_crop != null) {
                captureBuilder!!.set(CaptureRequest.SCALER_CROP_REGION, _crop)
            }

            setOrientation(captureBuilder)
            setAFMode(captureBuilder)
            setAEFlashMode(captureBuilder)
            // Success only resets the state; the preview itself restarts when the image arrives
            // and onImageAvailable calls unlockFocus. A failure restores the preview at once.
            val captureCallback: CaptureCallback = object : CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    CameraDebug.logDebug(TAG, "onCaptureCompleted")
                    _cameraState = STATE_PREVIEW
                }

                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    unlockFocus()
                }
            }

            // The preview stays stopped from here until unlockFocus runs again.
            _cameraCaptureSession?.stopRepeating()
            _cameraCaptureSession?.capture(captureBuilder.build(), captureCallback, _backgroundHandler)
            playShutterSound()
        } catch (e: CameraAccessException) {
            CameraDebug.logException(TAG, "$e")
        }
    }

    /**
     * Sends one capture with AF CANCEL to release the lock and returns the state to PREVIEW. It
     * then sets the trigger back to IDLE before restarting the repeating preview, so repeated
     * frames do not keep cancelling.
     */
    private fun unlockFocus() {
        CameraDebug.logDebug(TAG, "unlockFocus")
        try {
            _captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            if (_crop != null) {
                _captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, _crop)
            }
            setAFMode(_captureRequestBuilder!!)
            setAEFlashMode(_captureRequestBuilder!!)

            _cameraCaptureSession?.capture(_captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
            _cameraState = STATE_PREVIEW
            _captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)

            _cameraCaptureSession?.setRepeatingRequest(_captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
        } catch (e: CameraAccessException) {
            CameraDebug.logException(TAG, "$e")
        }
    }

    /**
     * A null time blocks until the permit is free; otherwise it waits that many milliseconds and
     * throws RuntimeException on timeout. InterruptedException is passed to the caller.
     */
    @Throws(InterruptedException::class)
    private fun openCloseLock(time: Long?) {
        if (time != null) {
            if (!_cameraOpenCloseLock.tryAcquire(time, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
        } else {
            _cameraOpenCloseLock.acquire()
        }
        CameraDebug.logDebug(TAG, "openCloseLock")
    }

    private fun openCloseUnlock() {
        _cameraOpenCloseLock.release()
        CameraDebug.logDebug(TAG, "openCloseUnlock")
    }

    /**
     * The repeating request targets only the preview surface. The session is also configured with
     * the image reader surface, which the still capture request needs in order to target it. The
     * session is used only once onConfigured stores it.
     */
    private fun createCameraPreviewSession(cameraDevice: CameraDevice) {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "createCameraPreviewSession")
        }
        try {
            // The surface is requested at the preview size chosen in setUpCameraOutputs, so that
            // method must have run first.
            _surface = previewTextureView!!.getSurface(cameraProperties.previewSize.width, cameraProperties.previewSize.height)
            _captureRequestBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)!!
            _captureRequestBuilder.addTarget(_surface!!)
            val outputSurfaces = ArrayList<Surface>()
            outputSurfaces.add(_surface!!)
            if (_imageReader != null) {
                outputSurfaces.add(_imageReader!!.surface)
            }
            cameraDevice.createCaptureSession(outputSurfaces, object : CameraCaptureSession.StateCallback() {
                // Orientation, AF mode, AE/flash mode and any zoom crop go into the builder before
                // the repeating preview starts. Its results then drive process() and the light
                // checks.
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    _cameraCaptureSession = cameraCaptureSession
                    try {
                        setOrientation(_captureRequestBuilder)
                        setAFMode(_captureRequestBuilder)
                        setAEFlashMode(_captureRequestBuilder)

                        if (_crop != null) {
                            _captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, _crop)
                        }

                        cameraCaptureSession.setRepeatingRequest(_captureRequestBuilder.build(), cameraCaptureCallback, _backgroundHandler)
                    } catch (e: CameraAccessException) {
                        Log.e(TAG, "$e")
                    }
                }

                // A failed configuration is only logged; _cameraCaptureSession stays null, and the
                // ?. calls elsewhere then do nothing.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    if (CameraDebug.isDebug()) {
                        Log.e(TAG, "onConfigureFailed")
                    }
                }
            }, _backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "$e")
        }
    }

    /**
     * Flash SINGLE maps to auto flash, TORCH to always flash, and anything else to AE on. A mode
     * not listed in _aeModes falls back to plain AE on.
     */
    private fun setAEFlashMode(requestBuilder: CaptureRequest.Builder) {
        var aeMode = CaptureRequest.CONTROL_AE_MODE_ON
        var aeModeStr = "CONTROL_AE_MODE_ON"
        when (cameraProperties.flashMode) {
            CameraMetadata.FLASH_MODE_SINGLE -> {
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                aeModeStr = "CONTROL_AE_MODE_ON_AUTO_FLASH"
            }
            CameraMetadata.FLASH_MODE_TORCH -> {
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                aeModeStr = "CONTROL_AE_MODE_ON_ALWAYS_FLASH"
            }
            else -> {
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON
                aeModeStr = "CONTROL_AE_MODE_ON"
            }
        }

        if (_aeModes.contains(aeMode)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode)
            if (CameraDebug.isDebug()) {
                Log.d(TAG, "aeMode= $aeModeStr")
            }
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            if (CameraDebug.isDebug()) {
                Log.d(TAG, "aeMode= CONTROL_AE_MODE_ON")
            }
        }
    }

    /**
     * Prefers continuous-picture AF, then auto AF, else turns AF off and sets _afModeOff, which
     * the focus-lock state reads. The overall control mode is always set to auto.
     */
    private fun setAFMode(builder: CaptureRequest.Builder) {
        _afModeOff = false
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        if (_afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            if (CameraDebug.isDebug()) {
                Log.d(TAG, "afMode= CONTROL_AF_MODE_CONTINUOUS_PICTURE")
            }
        } else if (_afModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            if (CameraDebug.isDebug()) {
                Log.d(TAG, "afMode= CONTROL_AF_MODE_AUTO")
            }
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            if (CameraDebug.isDebug()) {
                Log.d(TAG, "afMode= CONTROL_AF_MODE_OFF")
            }
            _afModeOff = true
        }
    }

    /**
     * Looks up the camera at this position in the id list. It is true for FULL, LEVEL_3 and
     * LIMITED hardware and false for LEGACY and any other level; an index outside the list throws.
     */
    @Throws(CameraAccessException::class)
    fun allowCamera2Support(cameraIndex: Int): Boolean {
        val cameraId = _cameraManager.cameraIdList[cameraIndex]

        val characteristics = _cameraManager.getCameraCharacteristics(cameraId)
        val hardwareLevel = getHardwareLevel(characteristics)

        return hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
    }

    /**
     * Only cameras reporting the backward-compatible capability count. The first of them, in
     * id-list order, with the wanted facing and a stream configuration map is chosen. Otherwise
     * the first counted camera is returned, or null if none counts. The other values read here
     * only feed the debug log.
     */
    private fun getFirstCameraIdFacing(cameraManager: CameraManager, facing: Int = CameraMetadata.LENS_FACING_BACK): String? {
        val cameraIdList = cameraManager.cameraIdList
        val cameraIdListSupported = cameraIdList.filter { cameraId ->
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.
            contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ?: false
        }
        var selectedCameraId: String? = null

        cameraIdListSupported.forEach { cameraId ->
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            val cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            val streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val availableFocusLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            val focusLengthsMax = availableFocusLengths?.max()
            val focusLengthsMin = availableFocusLengths?.min()
            val focusLengthsDiff = if(focusLengthsMax != null && focusLengthsMin != null) {
                focusLengthsMin - focusLengthsMax
            } else -1f

            val minimumFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
            val hyperFocalDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)

            val cameraCapabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            val cameraCompatible = cameraCapabilities?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ?: false
            var isMonochrome = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cameraCapabilities != null &&
                    cameraCapabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME)){
                cameraCapabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME)
            } else null


            CameraDebug.logDebug(TAG, "cameraId: $cameraId\n" +
                    "    cameraDirection: $cameraDirection\n" +
                    "    cameraCompatible: $cameraCompatible\n" +
                    "    focusLengths min: $focusLengthsMax max: $focusLengthsMin diff: $focusLengthsDiff\n" +
                    "    minFocusDistance: $minimumFocusDistance\n" +
                    "    hyperFocalDistance: $hyperFocalDistance\n" +
                    "    monochrome: $isMonochrome")

            if (cameraDirection != null) {
                if (
                    cameraDirection == facing && streamConfigurationMap != null && selectedCameraId == null
                ) {
                    selectedCameraId = cameraId
                }
            }
        }
        return selectedCameraId ?: cameraIdListSupported.firstOrNull()
    }

    //MANAGERS
    private fun setUpCameraOutputs(previewSize: Size) {
        // Chooses the camera, reads its modes, sensor orientation and sizes, and sizes the JPEG
        // reader and the preview. It then sets the view's aspect ratio and stores camera
        // parameters. CameraAccessException is logged and a NullPointerException ends the method
        // silently.
        CameraDebug.logDebug(TAG, "setUpCameraOutputs")
        try {
            val cameraId = if (cameraProperties.cameraId != null)
                cameraProperties.cameraId!!
            else
                getFirstCameraIdFacing(_cameraManager, cameraProperties.cameraDirection)

            // With no camera found, nothing below runs, and the lateinit mode arrays and image
            // reader stay unset.
            if (cameraId != null) {
                val characteristics = _cameraManager.getCameraCharacteristics(cameraId)
                val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
                CameraDebug.logDebug(TAG, "selected cameraId: $cameraId cameraDirection: $cameraDirection cameraProperties.cameraId: ${cameraProperties.cameraId}")
                _hardwareLevel = getHardwareLevel(characteristics)
                _legacy = _hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY

                val availableModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES)
                val availableSceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)
                if (CameraDebug.isDebug()) {
                    Log.d(TAG, "${availableModes?.toString()} ${availableSceneModes?.toString()}")
                }
                _afModes = getAFModes(characteristics)
                _aeModes = getAEModes(characteristics)
                _cameraSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                val previewSizes = map.getOutputSizes(ImageFormat.JPEG)
                val resList = previewSizes.toList()

                // Picks from the device's JPEG sizes using a 4:3 ratio and a square bound of
                // photoSize on each side; the choice itself is made by ImageTools.
                val largestImageSize = ImageTools.getLargestSize(
                    resList, 1.3333334f,
                    Size(cameraProperties.photoSize, cameraProperties.photoSize))
                _scalePhoto = 1.0f
                // Scaling applies only when a size limit is set and the chosen size exceeds it.
                // The scale is photoSize over the longer side. Example: photoSize 2000 and
                // 4000x3000 give 2000/4000=0.5, so the decoded photo becomes 2000x1500.
                if (cameraProperties.photoSize != CameraProperties.MAX_PHOTO_SIZE) {
                    if (largestImageSize.width > cameraProperties.photoSize || largestImageSize.height > cameraProperties.photoSize) {
                        if (largestImageSize.width > largestImageSize.height) {
                            _scalePhoto = cameraProperties.photoSize.toFloat() / largestImageSize.width
                        } else {
                            _scalePhoto = cameraProperties.photoSize.toFloat() / largestImageSize.height
                        }
                    }
                }

                CameraDebug.logDebug(TAG, "largestImageSize: ${largestImageSize.height}x${largestImageSize.width} scalePhoto: $_scalePhoto")

                // The reader captures at the full chosen size; any reduction happens after
                // decoding in getAppropriateBitmap.
                _imageReader = createImageReader(largestImageSize)

                val displaySize = Point()
                _activity.windowManager?.defaultDisplay?.getSize(displaySize)
                val sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
                CameraDebug.logDebug(TAG, "sensorSize= ${sensorSize.width()}x${sensorSize.height()}")

                // The incoming preview size is used with width and height swapped, as the minimum
                // texture width and height for chooseOptimalSize.
                val bestPreviewWidth = previewSize.height
                val bestPreviewHeight = previewSize.width

                // Display dimensions are capped by the sensor's active array. Example: a 1080x2340
                // display on a 4032x3024 array stays 1080x2340, while a taller dimension would be
                // cut to the array's.
                val displayHeight = if (displaySize.y > sensorSize.height()) sensorSize.height() else displaySize.y
                val displayWidth = if (displaySize.x > sensorSize.width()) sensorSize.width() else displaySize.x
                // Tablets use the capped display size directly, with its sides swapped. Phones get
                // the best SurfaceTexture size within those bounds that matches the aspect of a
                // 4:3 JPEG size.
                if (isTablet) {
                    cameraProperties.previewSize = Size(displayHeight, displayWidth)
                } else {
                    val largestPreviewSize = ImageTools.getLargestSize(resList, 1.3333334f,
                        Size(displayHeight, displayWidth))
                    val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
                    cameraProperties.previewSize = chooseOptimalSize(previewSizes,
                        bestPreviewWidth,
                        bestPreviewHeight,
                        displayHeight,
                        displayWidth, largestPreviewSize)
                }

                CameraDebug.logDebug(TAG, "cameraProperties.previewSize= ${cameraProperties.previewSize.width}x${cameraProperties.previewSize.height}")

                if (isTablet) {
                    previewTextureView!!.setAspectRatio(cameraProperties.previewSize.width, cameraProperties.previewSize.height)
                } else {
                    previewTextureView!!.setAspectRatio(largestImageSize.width, largestImageSize.height)
                }
                // Runs last, so cameraProperties.cameraId still holds the old value when it is
                // compared against the newly chosen id.
                setupCameraParameters(cameraId, characteristics)
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, "$e")
        } catch (e: NullPointerException) {
        }
    }

    /**
     * The JPEG reader holds at most two images. Its listener runs on the background handler and
     * turns each capture into the stored photo, notifies the listener and resumes the preview.
     */
    private fun createImageReader(imageSize: Size): ImageReader {
        CameraDebug.logDebug(TAG, "createImageReader width= ${imageSize.width} height= ${imageSize.height} photoQuality= ${cameraProperties.photoQuality}")
        val result = ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.JPEG, 2)
        result.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
            override fun onImageAvailable(reader: ImageReader) {
                CameraDebug.logDebug(TAG, "onImageAvailable")
                val image = reader.acquireLatestImage()
                val buffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                // The image is closed as soon as its bytes are copied, freeing a reader slot
                // before the slower decode.
                image.close()

                val takenBitmap = getAppropriateBitmap(bytes)
                PhotoHolder.INSTANCE.setTakenPhoto(takenBitmap)
                // EXIF attributes are read from the original JPEG bytes, since the decoded bitmap
                // carries none.
                PhotoHolder.INSTANCE.setTakenPhotoExifAttributes(ExifService().exifAttributesToRescue(bytes))

                afterPictureTakenListener?.afterPictureTaken(takenBitmap)
                // Restarts the preview that captureStillPicture stopped.
                unlockFocus()
            }
        }, _backgroundHandler)
        return result
    }

    /**
     * Decodes the JPEG, applies the 1:1 crop or _scalePhoto, then rotates by the EXIF orientation.
     * Intermediate bitmaps are recycled once replaced.
     */
    private fun getAppropriateBitmap(bytes: ByteArray): Bitmap {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Only the three plain rotations are honoured; flips and any other tag value give 0
        // degrees, so no rotation.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        // With scale 1, a 1:1 ratio gets a centre square crop and other ratios keep the full
        // decode. With another scale, the square crop applies the scale through its matrix, or the
        // whole bitmap is resized to width and height times the scale.
        var result = if (_scalePhoto == 1f) {
            if (cameraProperties.aspectRatio == CameraProperties.ASPECT_RATIO_1X1) {
                val bitmapFull = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                cropBitmap(bitmapFull, _scalePhoto)
            } else {
                val res = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                CameraDebug.logDebug(TAG, "getAppropriateBitmap scale: $_scalePhoto  bitmapSize: ${res.width}x${res.height}")
                res
            }
        } else {
            val bitmapFull = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            val bitmap = if (cameraProperties.aspectRatio == CameraProperties.ASPECT_RATIO_1X1) {
                cropBitmap(bitmapFull, _scalePhoto)
            } else {
                val dstWidth = (bitmapFull.width * _scalePhoto).toInt()
                val dstHeight = (bitmapFull.height * _scalePhoto).toInt()
                val res = Bitmap.createScaledBitmap(bitmapFull, dstWidth, dstHeight, true)
                CameraDebug.logDebug(TAG, "getAppropriateBitmap scale: $_scalePhoto originalSize: ${bitmapFull.width}x${bitmapFull.height} bitmapSize: ${dstWidth}x$dstHeight")
                res
            }
            // The full decode is no longer needed because the crop or resize above produced a new
            // bitmap.
            bitmapFull.recycle()
            bitmap
        }

        // Rotation comes after cropping and scaling. Example: a 2000x1500 result with a 90-degree
        // tag becomes 1500x2000.
        if (degrees != 0) {
            val rotatedBitmap = rotateImage(result, degrees)
            result.recycle()
            result = rotatedBitmap
        }
        return result
    }

    /**
     * Returns a new bitmap rotated about the origin by the matrix; for 90 or 270 degrees the width
     * and height swap.
     */
    private fun rotateImage(bitmap: Bitmap, rotation: Int): Bitmap {
        CameraDebug.logDebug(TAG, "rotateImage rotation: $rotation")
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Cuts the centred square whose side is the shorter dimension, applying the scale if it is not
     * 1. Example: 3000x4000 at scale 0.5 gives offsetY 500 and size 3000, producing 1500x1500.
     */
    private fun cropBitmap(origBitmap: Bitmap, scale: Float): Bitmap {
        val matrix: Matrix?
        if (scale != 1f) {
            matrix = Matrix()
            matrix.setScale(scale, scale)
        } else {
            matrix = null
        }

        var offsetY = 0
        var offsetX = 0
        val size: Int
        if (origBitmap.width > origBitmap.height) {
            offsetX = (origBitmap.width - origBitmap.height) / 2
            size = origBitmap.height
        } else {
            offsetY = (origBitmap.height - origBitmap.width) / 2
            size = origBitmap.width
        }
        val bitmap = Bitmap.createBitmap(origBitmap, offsetX, offsetY, size, size, matrix, true)
        CameraDebug.logDebug(TAG, "getAppropriateBitmap scale: $scale originalSize: ${origBitmap.width}x${origBitmap.height} bitmapSize: ${bitmap.width}x${bitmap.height}")
        return bitmap
    }

    /**
     * Camera-derived values overwrite the properties only when they are not loaded from
     * preferences or the camera id changed. Flash becomes SINGLE when the unit has a flash,
     * otherwise OFF, and HDR becomes ON under the same condition.
     */
    private fun setupCameraParameters(cameraId: String, cameraCharacteristics: CameraCharacteristics) {
        // After switchCamera the stored id is null, so any found id counts as changed.
        val cameraChanged = cameraId != cameraProperties.cameraId
        if (!cameraProperties.loadFromPrefs || cameraChanged) {
            cameraProperties.cameraId = cameraId
            cameraProperties.cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)!!
            cameraProperties.flashSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            if (cameraProperties.flashSupported) {
                if (!cameraProperties.loadFromPrefs || cameraChanged) {
                        cameraProperties.flashMode = CameraMetadata.FLASH_MODE_SINGLE
                    }
            } else {
                cameraProperties.flashMode = CameraMetadata.FLASH_MODE_OFF
            }

            cameraProperties.hdrSupported = true
            if (cameraProperties.hdrSupported) {
                if (!cameraProperties.loadFromPrefs || cameraChanged) {
                        cameraProperties.hdrMode = CameraProperties.HDR_MODE_ON
                    }
            } else {
                cameraProperties.hdrMode = CameraProperties.HDR_MODE_OFF
            }
        }
    }

    /**
     * The level is read with !!, so a missing value throws here; the text form is used only for
     * debug logging.
     */
    private fun getHardwareLevel(cameraCharacteristics: CameraCharacteristics): Int {
        val result = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
        if (CameraDebug.isDebug()) {
            val hardwareLevelStr = when (result) {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "limited"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "full"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "legacy"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "3"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "external"
                else -> "unknown"
            }

            Log.d(TAG, "hardwareLevel= $hardwareLevelStr")
        }
        return result
    }

    /**
     * The available AE modes that setAEFlashMode checks against, read with !!; the names are only
     * logged.
     */
    private fun getAEModes(cameraCharacteristics: CameraCharacteristics): IntArray {
        val result = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)!!
        if (CameraDebug.isDebug()) {
            val sb = StringBuilder().append("AE modes:")
            result.forEach {mode ->
                val modeStr = when (mode) {
                    CameraCharacteristics.CONTROL_AE_MODE_OFF -> "CONTROL_AE_MODE_OFF"
                    CameraCharacteristics.CONTROL_AE_MODE_ON -> "CONTROL_AE_MODE_ON"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH -> "CONTROL_AE_MODE_ON_AUTO_FLASH"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH -> "CONTROL_AE_MODE_ON_ALWAYS_FLASH"
                    CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE -> "CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE"
                    else -> "UNKNOWN"
                }
                sb.appendLine()
                    .append(modeStr)
            }
            Log.d(TAG, sb.toString())
        }
        return result
    }

    /**
     * The available AF modes that setAFMode chooses from, read with !!; the names are only logged.
     */
    private fun getAFModes(cameraCharacteristics: CameraCharacteristics): IntArray {
        val result = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!
        if (CameraDebug.isDebug()) {
            val sb = StringBuilder().append("AF modes:")
            result.forEach {mode ->
                val modeStr = when (mode) {
                    CameraCharacteristics.CONTROL_AF_MODE_OFF -> "CONTROL_AF_MODE_OFF"
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO -> "CONTROL_AF_MODE_AUTO"
                    CameraCharacteristics.CONTROL_AF_MODE_MACRO -> "CONTROL_AF_MODE_MACRO"
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> "CONTROL_AF_MODE_CONTINUOUS_VIDEO"
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE -> "CONTROL_AF_MODE_CONTINUOUS_PICTURE"
                    CameraCharacteristics.CONTROL_AF_MODE_EDOF -> "CONTROL_AF_MODE_EDOF"
                    else -> "UNKNOWN"
                }
                sb.appendLine()
                    .append(modeStr)
            }
            Log.d(TAG, sb.toString())
        }
        return result
    }

    /**
     * Recomputes the preview transform for the view's new size.
     */
    override fun onPreviewSizeChanged(width: Int, height: Int) {
        configureTransform(width, height)
    }

    //CONFIGURE_TRANSFORM
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Builds the matrix that maps the preview buffer onto the view for the current display
        // rotation. If the rotation cannot be read, neither branch runs and an identity matrix is
        // set.
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "configureTransform")
        }

        val rotation = _activity.windowManager?.defaultDisplay?.rotation

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // The buffer rectangle uses the preview size with its sides swapped and is centred on the
        // view.
        val bufferRect = RectF(0f, 0f, cameraProperties.previewSize.height.toFloat(), cameraProperties.previewSize.width.toFloat())
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {

            // For rotations 90 and 270 the smaller ratio is used. Example: view 2340x1080 with
            // preview 1440x1080 gives min(1080/1080, 2340/1440)=1.0.
            val scale = Math.min(
                viewHeight.toFloat() / cameraProperties.previewSize.height,
                viewWidth.toFloat() / cameraProperties.previewSize.width)

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            matrix.postScale(scale, scale, centerX, centerY)
            // Surface rotation constants run 0 to 3, so ROTATION_90 gives -90 degrees and
            // ROTATION_270 gives +90.
            matrix.postRotate(90 * (rotation!! - 2).toFloat(), centerX, centerY)
        } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // For rotations 0 and 180 the larger ratio is used. Example: view 1080x2340 with
            // preview 1440x1080 gives max(2340/1440, 1080/1080)=1.625.
            val scale = Math.max(
                viewHeight.toFloat() / cameraProperties.previewSize.width,
                viewWidth.toFloat() / cameraProperties.previewSize.height)

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            matrix.postScale(scale, scale, centerX, centerY)
            // ROTATION_0 gives no turn and ROTATION_180 gives 180 degrees.
            matrix.postRotate(90 * rotation!!.toFloat(), centerX, centerY)
        }
        previewTextureView!!.setTransform(matrix)
    }

    companion object {
        const val FRONT_CAMERA = 4
        private const val TAG = "CameraController"
        /**
         * openCamera waits at most this long for the open/close permit before openCloseLock
         * throws.
         */
        private const val CAMERA_OPEN_CLOSE_LOCK_TIMEOUT_MS = 10000L

        /**
         * Size of the preview snapshot taken for each light or barcode check.
         */
        private const val LIVE_CHECK_IMAGE_WIDTH = 600
        private const val LIVE_CHECK_IMAGE_HEIGHT = 800

        /**
         * Indexed by setOrientation: entries 0 to 3 are used for back cameras and 4 to 7 for front
         * cameras, each at device orientation divided by 90.
         */
        internal val ORIENTATIONS = SparseIntArray()
        /**
         * Passive-focus results allowed before the shot goes ahead anyway; the capture happens
         * once the count exceeds this.
         */
        private const val MAX_AE_SET_TRY_COUNT = 10

        private const val STATE_PREVIEW = 0 // When camera's preview is displayed.
        private const val STATE_WAITING_LOCK = 1 // When camera's focus is being locked.
        private const val STATE_WAITING_PRECAPTURE = 2 // When camera's exposure is being optimized.
        private const val STATE_WAITING_NON_PRECAPTURE = 3 // When camera's exposure has already been aligned.
        private const val STATE_PICTURE_TAKEN = 4 // When camera has finished taking a picture.

        init {
            ORIENTATIONS.append(0, 90)
            ORIENTATIONS.append(1, 0)
            ORIENTATIONS.append(2, 270)
            ORIENTATIONS.append(3, 180)
            ORIENTATIONS.append(4, 90)
            ORIENTATIONS.append(5, 180)
            ORIENTATIONS.append(6, 270)
            ORIENTATIONS.append(7, 0)
        }

        /**
         * Keeps the sizes within the maximum bounds whose height equals width*h/w in integer
         * arithmetic. It returns the smallest by area that covers the texture size, else the
         * largest of those that fall short, else logs and returns the first choice.
         */
        @JvmStatic
        private fun chooseOptimalSize(choices: Array<Size>,
                                      textureViewWidth: Int,
                                      textureViewHeight: Int,
                                      maxWidth: Int,
                                      maxHeight: Int,
                                      aspectRatio: Size): Size {
            val bigEnough = ArrayList<Size>()
            val notBigEnough = ArrayList<Size>()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // Example: with a 4000x3000 aspect, 1440x1080 passes since 1440*3000/4000=1080,
                // while 1920x1080 fails since it needs 1440.
                if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * h / w) {
                    if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }

            return when {
                bigEnough.size > 0 ->
                    Collections.min(bigEnough, CompareSizesByArea(true))
                notBigEnough.size > 0 ->
                    Collections.max(notBigEnough, CompareSizesByArea(true))
                else -> {
                    Log.e(TAG, "Couldn't find any suitable preview size")
                    choices[0]
                }
            }
        }
    }
}
