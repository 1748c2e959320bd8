/*
 * Receives sensor and camera callbacks and writes their results into the activity's fields and
 * views. Movement readings drive the suggested scene layout after the first scene photo, and pitch
 * and roll drive the spirit level. An orientation change computes a start and end angle for the
 * rotation animation, stores the normalized device orientation and posts a delayed rotation
 * runnable that replaces any pending one. Camera open decides whether the activity stays open in
 * scene mode and re-enables touch. Light changes are the only callback here that is posted to the
 * UI thread.
 */
package pl.zallatia.camera.ui

import kotlin.jvm.internal.Ref
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus

/**
 * Klasa implementujaca interfejs IOnImageParametersListener
 */
internal class ImageParametersListener(private val activity: CameraActivity) : IOnImageParametersListener {

    /**
     * Metoda wywolywana do przekazania informacji o wykrytym ruchu lub jego braku
     *
     * @param accelerationX Ruch w osi X
     * @param accelerationY Ruch w osi Y
     */
    override fun onMovement(accelerationX: Float, accelerationY: Float) {
        // Stored on every call, before the layout check runs.
        activity._accelerationX = accelerationX
        activity._accelerationY = accelerationY
        // A layout is suggested only while exactly one photo exists and the scene has no fixed
        // layout; stronger Y movement than X suggests top-to-down-left-to-right, otherwise
        // left-to-right.
        if (PhotoHolder.INSTANCE.photosCount() == 1 && activity.cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
            val suggestedSceneLayout = if (activity._accelerationY > activity._accelerationX) CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT else CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT
            // Views are recomputed only when the suggestion flips, not on every sensor event.
            if (suggestedSceneLayout != activity._suggestedSceneLayout) {
                activity._suggestedSceneLayout = suggestedSceneLayout
                activity.calculateOverlapViews()
                activity.setSceneHelperMaxRows()
                activity.updateSceneHelperView()
            }
        }
    }

    override fun pitchRollChanged(pitch: Int, roll: Int) {
        // Shifts roll by the device orientation and folds it into -180..179 before comparing.
        // Example: roll 10 and orientation 90 give 100, plus 180 is 280, mod 360 stays 280, and
        // minus 180 gives corrRoll 100.
        var rollToCompare = roll + activity._deviceOrientation
        rollToCompare += 180
        rollToCompare = Math.abs(rollToCompare) % 360
        val corrRoll = rollToCompare - 180
        // The level is shown when either tilt exceeds its tolerance, but the helper still receives
        // the raw roll.
        val show = Math.abs(pitch) > activity._pitchTolerance || Math.abs(corrRoll) > activity._rollTolerance
        val helper = activity.findViewById<HelperLayout>(R.id.helperLayout)
        helper.setShowSpiritLevel(show, pitch, roll, activity._pitchTolerance)
    }

    override fun lightChanged(light: Int) {
        // Posted to the UI thread, unlike the other callbacks here, which touch views directly.
        activity.runOnUiThread(LightChangedRunnable(activity, light))
    }

    /**
     * Metoda wywolywana po prawidolowym otwarciu aparatu.
     */
    override fun onCameraOpen() {
        CameraDebug.logDebug("CameraActivity", "onCameraOpen sceneStatus: " + activity.cameraProperties.sceneStatus + " finishFromGallery: " + PhotoHolder.INSTANCE.finishFromGallery)
        // The flag is cleared before saving, so settings are saved once per request.
        if (activity._saveSettingsOnCameraOpen) {
            activity._saveSettingsOnCameraOpen = false
            activity.saveCameraSettings()
        }
        // In scene mode the activity closes when the scene is in review or rejected, or when it
        // needs correction while the holder's finishFromGallery flag is set; otherwise settings
        // are applied and touch is re-enabled, as in every other mode.
        if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            if (activity.cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId
                    || activity.cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId) {
                // scena w trakcie weryfikacji lub odrzucona - nie mozna dodawac kolejnych zdjec
                activity.finish()
            } else if (activity.cameraProperties.sceneStatus == SceneStatus.NEEDS_CORRECTION.statusId && PhotoHolder.INSTANCE.finishFromGallery) {
                activity.finish()
            } else {
                activity.updateSettings()
                activity.windowTouchable(true)
            }
        } else {
            activity.updateSettings()
            activity.windowTouchable(true)
        }
    }

    override fun onPreviewSizeChanged() {
        // Multi mode limits the helper gallery to one row before refreshing it; scene mode
        // refreshes it and recomputes the overlap views.
        if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            activity.findViewById<CameraGalleryView>(R.id.sceneHelperView).setMaxRows(1)
            activity.updateSceneHelperView()
        } else if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            activity.updateSceneHelperView()
            activity.calculateOverlapViews()
        }
    }

    override fun onUpdateView() {
        activity.updateOverlapViews()
    }

    /**
     * Metoda wywolywana w trakcie zmiany orientacji urzazdenia.
     *
     * @param rotation Orientacja urzadzenia
     */
    override fun onOrientationChanged(rotation: Float) {
        var viewRotation: Float
        var rotationEnd: Float
        val lastItemView = activity.findViewById<CameraImageView>(R.id.lastPhotoView)
        // The thumbnail's current rotation is the animation's start angle; start and end are
        // adjusted so the turn takes the short way across the 0/360 seam.
        viewRotation = lastItemView.getRotation()

        if (viewRotation == 0f) {
            // Example: with the view at 0, rotation 90 gives start 360 and end 270, a 90 degree
            // turn instead of 270; rotation 270 gives end 90.
            if (rotation == 270f) {
                viewRotation = 0f
                rotationEnd = 90f
            } else if (rotation == 90f) {
                viewRotation = 360f
                rotationEnd = 270f
            } else {
                rotationEnd = rotation
            }
        } else if (viewRotation == 270f && rotation == 0f) {
            rotationEnd = 360f
        } else {
            // Other sideways rotations are mirrored, so 90 becomes 270 and 270 becomes 90; 0 and
            // 180 pass through unchanged.
            if (rotation != 0f && rotation != 180f) {
                rotationEnd = 360 - rotation
            } else {
                rotationEnd = rotation
            }
        }
        // An end angle of 360 is stored as orientation 0.
        activity._deviceOrientation = rotationEnd.toInt() % 360
        // The sensor receiver must already exist here, or the !! throws.
        activity._sensorDataReceiver!!.deviceOrientation = activity._deviceOrientation
        val helper = activity.findViewById<HelperLayout>(R.id.helperLayout)
        helper.setDeviceRotation(activity._deviceOrientation.toFloat())
        val wrongOrientation: Boolean = activity.isWrongOrientation()
        CameraDebug.logDebug("CameraActivity", "_deviceOrientation= " + activity._deviceOrientation + " sceneOrientation= " + activity.cameraProperties.sceneOrientation + " wrongOrientation= " + wrongOrientation)
        // Views are updated only while the activity is in the foreground.
        if (activity._inForeground) {
            // obrot okna z wysunietym menu gorskim
            activity.closeDrawer()
            activity.setWrongOrientation(wrongOrientation)
            // Removing the pending runnable means that quick successive changes run only the last
            // rotation, 150 ms after it arrives.
            if (activity.rotateViewsRunnable != null) {
                activity.rotateViewsHandler.removeCallbacks(activity.rotateViewsRunnable!!)
            }
            if (!activity._showProgress && !activity._outerDialogShown) {
                // przy aktywnym pasku postepu nie wykonuj obrotow
                activity.rotateViewsRunnable = RotatesViewsRunnable(activity, Ref.FloatRef().apply { element = viewRotation }, rotationEnd, rotation)
                activity.rotateViewsHandler.postDelayed(activity.rotateViewsRunnable!!, 150)

                /* obrot polaczony z wysunietym oknem potwierdzenia cancel / finish */
                if (activity._showFinishDialog) {
                    activity.showSceneFinishDialog(activity._deviceOrientation)
                }
                if (activity._showCancelDialog) {
                    activity.showCancelDialog(activity._deviceOrientation)
                }
            }
        }
    }
}
