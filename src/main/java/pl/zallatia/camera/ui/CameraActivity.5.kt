package pl.zallatia.camera.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Scene
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.R
import pl.zallatia.camera.basic.ui.ArCameraFragment
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.ExifService
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus
import kotlin.math.roundToInt

class CameraActivity : AppCompatActivity(), ICameraActivity, ActivityCompat.OnRequestPermissionsResultCallback {
    private var _progress: AlertDialog? = null

    private var _accelerationX = 0f
    private var _accelerationY = 0f

    private var _deviceOrientation = 0

    companion object {
        private const val TAG = "CameraActivity"
    }

    override fun finish() {
        // Mode 4 sends the close broadcast with code 101 on every finish, so back press in mode 4
        // also sends it before calling finish, which sends it again.
        if (getCameraProperties().photoMode == 4) {
            val broadcast = getBroadcastClose(
                this, 101, PhotoHolder.INSTANCE.sceneId, null)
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
                afterAddPhoto()
            }
        } else if (requestCode == Constants.PHOTO_CHOSEN_ACTIVITY_CODE) {
            // result from gallery
            if (resultCode == RESULT_OK && data?.data != null) {
                try {
                    // Any failure from opening, decoding or reading EXIF is caught below and only
                    // printed, so a bad gallery pick leaves the activity unchanged with no photo
                    // stored.
                    val stream = contentResolver.openInputStream(data.data!!)
                    var photo = BitmapFactory.decodeStream(stream)
                    stream?.close()
                    // decodeStream returns null for data it cannot decode; in that case nothing is
                    // stored and no listener is called.
                    if (photo != null) {
                        var orientation = 0
                        run {
                            val f = ExifInterface.BITS_PER_SAMPLE_RGB
                            // Orientation is read from a second stream opened on the same URI
                            // because the first one was consumed and closed by the bitmap decode.
                            // This second stream is never closed here.
                            val exif = ExifInterface(contentResolver.openInputStream(data.data!!)!!)
                            when (exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            )) {
                                // Only the three pure rotation tags map to an angle; mirrored or
                                // transposed tags fall to zero and the bitmap is left as decoded.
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
                            // Rotating by 90 or 270 swaps the dimensions, so width and height must
                            // be read after this step for the scaling check below.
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
                        // A photoSize of -1 disables scaling. Otherwise the longer side is capped
                        // at photoSize with the aspect ratio kept: 4000x3000 with photoSize 1600
                        // gives scale 0.4 and 1600x1200.
                        if (getCameraProperties().photoSize != -1 && (getCameraProperties().photoSize < w
                                    || getCameraProperties().photoSize < h)
                        ) {// need to scale photo
                            // The float cast matters; integer division here would give zero for
                            // every photo that needs scaling.
                            val scale = getCameraProperties().photoSize.toFloat() / Math.max(w, h)
                            val sw = (w * scale).roundToInt()
                            val sh = (h * scale).roundToInt()
                            photo = Bitmap.createScaledBitmap(photo, sw, sh, true)
                        }
                        // Pixels and saved EXIF attributes are stored on the shared holder before
                        // the fragment is notified, so its listener can rely on both being set.
                        PhotoHolder.INSTANCE.takenPhoto = photo
                        val service = ExifService()
                        PhotoHolder.INSTANCE.takenPhotoExifAttributes =
                            service.exifAttributesToRescue(contentResolver.openInputStream(data.data!!)!!)
                        // The cast fails if the preview container holds no ICameraFragment; that
                        // exception is swallowed by the catch below.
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

        // Back handling depends on the photo mode: 0 cancels and broadcasts code 100, 4 broadcasts
        // 101, 1 asks for confirmation, 3 returns RESULT_CODE_NOT_FOUND, and unknown modes just
        // finish.
        when (getCameraProperties().photoMode) {
            0 -> {
                setResult(RESULT_CANCELED)

                val broadcast = getBroadcastClose(
                    this, 100, PhotoHolder.INSTANCE.sceneId, null)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

                finish()
            }
            4 -> {
                val broadcast = getBroadcastClose(
                    this, 101, PhotoHolder.INSTANCE.sceneId, null)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

                finish()
            }
            2 -> {
                // In mode 2 a scene variant of 1 ends at once with code 100; with no photos a
                // cancel dialog is shown; a pending retake returns to the gallery instead of
                // closing.
                if (getCameraProperties().sceneVariant == 1) {
                    sceneFinish(100, false, null)
                } else if (PhotoHolder.INSTANCE.photosCount() == 0) {
                    showCancelDialog(_deviceOrientation)
                } else {
                    if (PhotoHolder.INSTANCE.retake) {
                        PhotoHolder.INSTANCE.retake = false
                        showGalleryActivity(false)
                    } else {
                        // With photos taken and no retake, only variant 2 finishes; other variants
                        // ignore the back press.
                        if (getCameraProperties().sceneVariant == 2) {
                            sceneFinish(102, false, null)
                        }
                    }
                }
            }
            1 -> {
                showCancelDialog(_deviceOrientation)
            }
            3 -> {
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
        setupSceneLayout(if (_accelerationY > _accelerationX) 2 else 0)

        val sceneLayoutButton = findViewById<Button>(R.id.sceneLayoutView)
        sceneLayoutButton.visibility = View.VISIBLE
        findViewById<Button>(R.id.sceneLayoutView).invalidate()
        // Posted so the button view set visible above is laid out before its view is configured.
        Handler().post { setupSceneLayoutView() }
    }

    private fun setupSceneLayout(sceneLayout: Int) {
        CameraDebug.logDebug(TAG, "setupSceneLayout")

        getCameraProperties().sceneLayout = sceneLayout
        setSceneHelperMaxRows()

        val wrongOrientation = isWrongOrientation()
        setWrongOrientation(wrongOrientation);
        finishAndCloseButtonUpdate(1f)

        findViewById<HelperLayout>(R.id.helperLayout).setShowArrow(true)
        findViewById<HelperLayout>(R.id.helperLayout).set_beginTime(0)
        findViewById<HelperLayout>(R.id.helperLayout).setPhotoIndex(PhotoHolder.INSTANCE.photosCount())
        setSceneLayout()

        updateSceneHelperView()
        calculateOverlapViews()

        // The button label follows the layout: message 39 for layout 2, message 40 for anything
        // else.
        val sceneLayoutName = if (sceneLayout == 2) MessageUtils.getMessage(39) else MessageUtils.getMessage(
            40)
        val sceneLayoutButton = findViewById<Button>(R.id.sceneLayoutView)
        sceneLayoutButton.text = sceneLayoutName
    }

    fun updatePhotoModeScene() {
        CameraDebug.logDebug(TAG, "updatePhotoModeScene")
        if (getCameraProperties().photoMode == 2) {
            findViewById<CameraImageView>(R.id.lastPhotoView).setPhotoStatusId(PhotoHolder.INSTANCE.anyPhotoStatusId)
            findViewById<CameraImageView>(R.id.lastPhotoView).setProgress(PhotoHolder.INSTANCE.anyPhotoProgress)
        // A sceneLayout of -1 means no layout was chosen yet, so the helper row limit is
        // recalculated here rather than in setupSceneLayout.
        if (getCameraProperties().sceneLayout == -1) {
            setSceneHelperMaxRows()
        }
        updateSceneHelperView()
        calculateOverlapViews()

        // The shutter is hidden while the scene is in review or rejected status; in any other
        // status it is shown and its enabled state refreshed.
        if (getCameraProperties().sceneStatus != SceneStatus.REVIEW.statusId && getCameraProperties().sceneStatus != SceneStatus.REJECTED.statusId) {
            findViewById<ImageButton>(R.id.shutterButton).visibility = View.VISIBLE
            updateShutterButton()
        } else {
            findViewById<ImageButton>(R.id.shutterButton).visibility = View.GONE
        }
        } else if (getCameraProperties().photoMode == 1) {
            findViewById<CameraImageView>(R.id.lastPhotoView).setPhotoStatusId(PhotoHolder.INSTANCE.anyPhotoStatusId)
            updateSceneHelperView()
        }
    }

    private fun afterPictureTakenImpl(photo: Bitmap) {
        CameraDebug.logDebug(TAG, "afterPictureTakenImpl")
        // With auto accept on, the photo is added immediately; otherwise any progress dialog is
        // closed and the user decides in the preview activity, whose OK result reaches
        // afterAddPhoto through onActivityResult.
        if (getCameraProperties().autoAcceptPhoto != 0) {
            PhotoHolder.INSTANCE.addAndAnalizePhoto( this, photo)
            afterAddPhoto()
            if (getCameraProperties().photoMode == 2
                && PhotoHolder.INSTANCE.retake) {
                if (getCameraProperties().sceneVariant != 1) {
                    showGalleryActivity(false)
                }
            }
        } else {
            dismissProgress()
            showPhotoPreviewActivity()
        }
    }

    fun dismissProgress() {
        // The reference is cleared only when the dialog was showing; a dialog that exists but is
        // hidden stays referenced.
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
        when (getCameraProperties().photoMode) {
            0 -> if (getCameraProperties().autoAcceptPhoto == 0) {
                finishWithImageResult(this, PhotoHolder.INSTANCE.lastPhotoFile)
            }
            // The layout broadcast goes out once, when the first photo of a scene with a chosen
            // layout is added.
            2 -> if (getCameraProperties().sceneLayout != -1 && PhotoHolder.INSTANCE.photosCount() == 1) {
                sendSceneLayoutBroadcast()
            }
        }
    }

    /**
     * Check if button takePicture shall be active
     */
    fun updateShutterButton() {
        if (canTakePicture()) {
            findViewById<ImageButton>(R.id.shutterButton).isEnabled = true
            findViewById<ImageButton>(R.id.shutterButton).alpha = 1f
        } else {
            findViewById<ImageButton>(R.id.shutterButton).isEnabled = false
            // A disabled shutter is dimmed to a quarter opacity so its state is visible.
            findViewById<ImageButton>(R.id.shutterButton).alpha = 0.25f
        }
    }

    private fun finishedClicked() {
        if (getCameraProperties().photoMode == 1) {
            val intent = Intent()
            intent.putExtra(Constants.EXTRA_CAMERA_PHOTO_MODE, getCameraProperties().photoMode)
            // The cast throws if cameraData is not Parcelable.
            intent.putExtra(Constants.EXTRA_CAMERA_DATA, PhotoHolder.INSTANCE.cameraData as Parcelable)
            setResult(AppCompatActivity.RESULT_OK, intent)

            val broadcast = getBroadcastClose(
                this, 101,
                PhotoHolder.INSTANCE.sceneId, null)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

            finish()
        } else if (getCameraProperties().photoMode == 2) {
            showSceneFinishDialog(_deviceOrientation)
        }
    }

    private fun checkIsSupportedDeviceOrFinish(activity: Activity): Boolean {
        val openGlVersionString = (activity.getSystemService(AppCompatActivity.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo
            .glEsVersion
        // glEsVersion is a string such as "3.2"; parsing it as a double lets versions below 3.0 be
        // rejected, finishing the activity.
        if (java.lang.Double.parseDouble(openGlVersionString) < 3.0) {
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
            // No frame is available before the AR session starts, so the update is skipped until
            // one exists.
            val frame = arSceneView.arFrame ?: return
            if (frame.camera.trackingState != TrackingState.TRACKING) { // Wait for the world to be tracked.
                return
            }
            // Only planes changed in this frame are checked; the instruction is hidden as soon as
            // any of them is tracked, and repeat calls just hide it again.
            frame.getUpdatedTrackables(Plane::class.java).forEach { plane ->
                if (plane.trackingState == TrackingState.TRACKING) {
                    // a tracked plane was found, hide the discovery instruction
                    setPlaneDiscoveryInstruction(false)
                }

            }
        })
    }

}
