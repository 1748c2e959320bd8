package pl.zallatia.camera.ui

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraPictureProblem
import pl.zallatia.camera.util.CameraPictureProblemDefinitions
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.photoServices.QualityWarning

class CameraActivity : AppCompatActivity(), ICameraActivity,
    ActivityCompat.OnRequestPermissionsResultCallback {

    internal var _deviceOrientation = 0
    private var _timerRunning = false

	private fun createSettings() {
        val iCameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        // Switching is ignored while the camera is closed or the timer is counting down. Touch is
        // blocked so other taps can't act on a half-switched camera.
        findViewById<ImageView>(R.id.cameraSwitchButton).setOnClickListener {
            // The settings are saved after switchCamera, so the new camera id and direction are
            // the ones stored.
            if (iCameraFragment.isCameraOpen() && !_timerRunning) {
                windowTouchable(false)
                iCameraFragment.switchCamera()
                saveCameraSettings()
                windowTouchable(true)
            }
        }
        findViewById<ImageView>(R.id.auxiliaryGridButton).setOnClickListener {
            // The grid and spirit level are drawn by helperLayout, which must be invalidated to
            // redraw with the new flag.
            getCameraProperties().showAuxiliaryGrid = !getCameraProperties().showAuxiliaryGrid
            saveCameraSettings()
            findViewById<HelperLayout>(R.id.helperLayout).invalidate()
            updateSettings()
        }
        findViewById<ImageView>(R.id.spiritLevelButton).setOnClickListener {
            getCameraProperties().showSpiritLevel = !getCameraProperties().showSpiritLevel
            saveCameraSettings()
            findViewById<HelperLayout>(R.id.helperLayout).invalidate()
            updateSettings()
        }
        findViewById<ImageView>(R.id.flashButton).setOnClickListener {
            // Changing the flash also requires an open camera and no countdown in progress.
            if (iCameraFragment.isCameraOpen() && !_timerRunning) {
                windowTouchable(false)
                iCameraFragment.changeFlashMode()
                saveCameraSettings()
                windowTouchable(true)
            }
        }
        findViewById<ImageView>(R.id.timerButton).setOnClickListener {
            // Toggles between the only two timer values: 3 - 0 gives 3 and 3 - 3 gives 0. Any
            // other stored value would be mirrored, so 1 becomes 2, and timerMode must stay 0 or
            // 3.
            getCameraProperties().timerMode = 3 - getCameraProperties().timerMode //0,3->3,0
            saveCameraSettings()
            updateSettings()
        }
        findViewById<ImageView>(R.id.overlapButton).setOnClickListener {
            getCameraProperties().showOverlap = !getCameraProperties().showOverlap
            saveCameraSettings()
            // The overlap views are recalculated before updateSettings refreshes the button icon.
            calculateOverlapViews()
            updateSettings()
        }
    }

	internal fun updateSettings() {
        val fragment =
                supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
        // With only one camera, the switch button stays visible but is dimmed to 25% and disabled.
        if (fragment.cameraCount() > 1) {
            findViewById<ImageView>(R.id.cameraSwitchButton).isEnabled = true
            findViewById<ImageView>(R.id.cameraSwitchButton).alpha = 1.0f
        } else {
            findViewById<ImageView>(R.id.cameraSwitchButton).isEnabled = false
            findViewById<ImageView>(R.id.cameraSwitchButton).alpha = 0.25f
        }
        val gridDrawable: Drawable
        if (getCameraProperties().showAuxiliaryGrid) {
            gridDrawable = resources.getDrawable(R.drawable.ic_grid_on, null)
        } else {
            gridDrawable = resources.getDrawable(R.drawable.ic_grid_off, null)
        }
        findViewById<ImageView>(R.id.auxiliaryGridButton).foreground = gridDrawable
        // When the button is hidden, the spirit level icon is left untouched because the button is
        // GONE.
        if (getCameraProperties().showSpiritLevelButton) {
            val levelDrawable: Drawable
            if (getCameraProperties().showSpiritLevel) {
                levelDrawable = resources.getDrawable(R.drawable.ic_level_on, null)
            } else {
                levelDrawable = resources.getDrawable(R.drawable.ic_level_off, null)
            }
            findViewById<ImageView>(R.id.spiritLevelButton).foreground = levelDrawable
            findViewById<ImageView>(R.id.spiritLevelButton).visibility = View.VISIBLE

        } else {
            findViewById<ImageView>(R.id.spiritLevelButton).visibility = View.GONE
        }

        if (getCameraProperties().flashSupported) {
            findViewById<ImageView>(R.id.flashButton).isEnabled = true
            findViewById<ImageView>(R.id.flashButton).alpha = 1.0f
        } else {
            findViewById<ImageView>(R.id.flashButton).isEnabled = false
            findViewById<ImageView>(R.id.flashButton).alpha = 0.25f
        }
        val flashDrawable: Drawable
        // flash mode 1 = auto, 2 = on, anything else = off
        when (getCameraProperties().flashMode) {
            1 -> flashDrawable =
                    resources.getDrawable(R.drawable.ic_flash_auto, null)

            2 -> flashDrawable =
                    resources.getDrawable(R.drawable.ic_flash_on, null)

            else ->
                flashDrawable = resources.getDrawable(R.drawable.ic_flash_off, null)
        }
        findViewById<ImageView>(R.id.flashButton).foreground = flashDrawable
        val timerDrawable: Drawable
        // Any timerMode other than 3 shows the timer as off.
        if (getCameraProperties().timerMode == 3) {
            timerDrawable = resources.getDrawable(R.drawable.ic_timer_3_sec, null)
        } else {
            timerDrawable = resources.getDrawable(R.drawable.ic_timer_off, null)
        }
        findViewById<ImageView>(R.id.timerButton).foreground = timerDrawable
        // The overlap button appears only in photoMode 2 and only when showOverlapBtn allows it.
        if (getCameraProperties().photoMode == 2 && getCameraProperties().showOverlapBtn) {
            val overlapDrawable: Drawable
            if (getCameraProperties().showOverlap) {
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

	/**
	 * The spirit level setting is stored per activity and sceneAuditType. Each audit type keeps
	 * its own value, apart from the shared camera preferences.
	 */
	private val contextPreferenceName: String
        get() = ("$localClassName${getCameraProperties().sceneAuditType}")

	/**
	 * A saved cameraId marks that settings were stored before. Without one, every other key is
	 * skipped, so the properties keep their defaults and loadFromPrefs becomes false.
	 */
	private fun loadPreferences() {
        val prefs = getPreferences(MODE_PRIVATE)
        getCameraProperties().cameraId = prefs.getString("cameraId", null)
        if (getCameraProperties().cameraId != null) {
            getCameraProperties().loadFromPrefs = true
            getCameraProperties().cameraDirection = prefs.getInt(
                "cameraDirection",
                1
            )
            getCameraProperties().flashSupported =
                    prefs.getBoolean("flashSupported", false)
            getCameraProperties().flashMode = prefs.getInt("flashMode", 0)
            getCameraProperties().hdrMode = prefs.getInt("hdrMode", 0)
            getCameraProperties().showAuxiliaryGrid =
                    prefs.getBoolean("showAuxiliaryGrid", true)
            // showOverlap is read only when the overlap button is offered. Otherwise the value
            // already set is kept, even though saveCameraSettings always writes it.
            if (getCameraProperties().showOverlapBtn) {
                getCameraProperties().showOverlap =
                        prefs.getBoolean("showOverlap", true)
            }
            // The current overlapAlpha is the fallback, so a missing key leaves it unchanged.
            getCameraProperties().overlapAlpha =
                    prefs.getFloat("overlapAlpha", getCameraProperties().overlapAlpha)
            val prefsWithContext =
                    getSharedPreferences(contextPreferenceName, MODE_PRIVATE)
            if (getCameraProperties().showSpiritLevelButton) {
                getCameraProperties().showSpiritLevel = prefsWithContext.getBoolean(
                    "showSpiritLevel",
                    getCameraProperties().showSpiritLevel
                )
            }
        } else {
            getCameraProperties().loadFromPrefs = false
        }

        // This runs after loading, whether or not a cameraId was found. A hidden spirit level
        // button can never leave the level shown.
        if (!getCameraProperties().showSpiritLevelButton) {
            getCameraProperties().showSpiritLevel = false
        }
    }

	/**
	 * Writes cameraId even when it is null. A null id removes the key, and the next
	 * loadPreferences then ignores all stored settings.
	 */
	private fun saveCameraSettings() {
        val prefs = getPreferences(MODE_PRIVATE)
        val ed = prefs.edit()
        ed.putString("cameraId", getCameraProperties().cameraId)
        ed.putInt("cameraDirection", getCameraProperties().cameraDirection)
        ed.putBoolean("flashSupported", getCameraProperties().flashSupported)
        ed.putInt("flashMode", getCameraProperties().flashMode)
        ed.putInt("hdrMode", getCameraProperties().hdrMode)
        ed.putBoolean("showAuxiliaryGrid", getCameraProperties().showAuxiliaryGrid)
        ed.putBoolean("showOverlap", getCameraProperties().showOverlap)
        ed.putFloat("overlapAlpha", getCameraProperties().overlapAlpha)
        // Set before apply() returns. apply() writes to disk asynchronously, but the in-memory
        // preferences update at once.
        getCameraProperties().loadFromPrefs = true
        ed.apply()

        // The per-context spirit level flag is written only when spiritLevelShowRemember is set.
        // loadPreferences reads it whenever the button is shown.
        if (getCameraProperties().spiritLevelShowRemember) {
            val prefsWithContext =
                    getSharedPreferences(contextPreferenceName, MODE_PRIVATE)
            val edWithContext = prefsWithContext.edit()
            edWithContext.putBoolean(
                "showSpiritLevel",
                getCameraProperties().showSpiritLevel
            )
            edWithContext.apply()
        }
    }

	/**
	 * Only applies in photoMode 2 with at least one photo already taken. A sceneVariant of 1 never
	 * counts as wrong.
	 */
	internal fun isWrongOrientation(): Boolean {
        // Orientations are compared modulo 180, so 0 and 180 match, and 90 matches 270. Only a
        // portrait/landscape mismatch with the scene fails. The sceneVariant test needs variant 2
        // when sceneTypeMultiPictureMode is 2, and any variant but 2 otherwise. Scene orientation
        // changes that are allowed outside multi-picture mode 2 turn the check off.
        return getCameraProperties().photoMode == 2 &&
                getCameraProperties().sceneVariant != 1 &&
                (getCameraProperties().sceneTypeMultiPictureMode == 2 &&
                        getCameraProperties().sceneVariant == 2 ||
                        getCameraProperties().sceneTypeMultiPictureMode != 2 &&
                        getCameraProperties().sceneVariant != 2) &&
                !(getCameraProperties().changeSceneOrientationAvailable &&
                        getCameraProperties().sceneTypeMultiPictureMode != 2) &&
                PhotoHolder.INSTANCE.photosCount() > 0 &&
                _deviceOrientation % 180 != getCameraProperties().sceneOrientation % 180
    }

	private fun setupDefaultPictureProblems() {
        // The definitions are filled only while empty, so repeated calls never add duplicates.
        // Every problem starts with a value of 0f.
        if (CameraPictureProblemDefinitions.isEmpty()) {
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.OK.getWarningId(),
                        "OK",
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.BLURRY.getWarningId(),
                        MessageUtils.getMessage(9, "BLURRY"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.OVEREXPOSED.getWarningId(),
                        MessageUtils.getMessage(7, "OVEREXPOSED"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.LOW_LIGHT.getWarningId(),
                        MessageUtils.getMessage(8, "LOW_LIGHT"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.INCORRECT_EXPOSITION.getWarningId(),
                        MessageUtils.getMessage(27, "INCORRECT_EXPOSITION"),
                        0f
                    )
                )
            CameraPictureProblemDefinitions
                .add(
                    CameraPictureProblem(
                        QualityWarning.STITCHING_ERROR.getWarningId(),
                        MessageUtils.getMessage(28, "STITCHING_ERROR"),
                        0f
                    )
                )
        }
    }

	/**
	 * A pending stitching error (index other than -1) blocks new shots unless a retake is under
	 * way. The photo limit applies in either case.
	 */
	internal fun canTakePicture(): Boolean {
        return (PhotoHolder.INSTANCE.stitchingErrorPhotoIndex == -1 || PhotoHolder.INSTANCE.retake) && !isMaxNumberOfPhotosReached
    }

	/**
	 * A maxPhotosCount of -1 or below means no limit. With a limit of 5, the fifth stored photo
	 * blocks the sixth.
	 */
	internal val isMaxNumberOfPhotosReached: Boolean
        get() = getCameraProperties().maxPhotosCount > -1 &&
                getCameraProperties().maxPhotosCount <= PhotoHolder.INSTANCE.photosCount()

    // Resizes the dialog window to wrap its content
    private fun doKeepDialog(dialog: Dialog) {
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.getWindow()!!.setAttributes(lp)
    }

    companion object
}
