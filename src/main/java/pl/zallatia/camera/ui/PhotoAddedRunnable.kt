/*
 * Refreshes the camera screen after a photo is saved, re-enabling touch in every mode but doing
 * the rest only in multi and scene modes. It shows the new thumbnail and resets retake state in
 * multi mode. In scene mode it drives layout detection: the first photo starts accelerometer
 * tracking, later photos stop it, and the second fixes the layout. The third photo, once a layout
 * is set, broadcasts that layout unless validation is blocked. Finally it decides whether the
 * helper arrow points to the next photo and which index is processed last.
 */
package pl.zallatia.camera.ui

import android.view.View
import android.widget.Button

import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus

//runnable wykonywany po dodaniu zdjecia
class PhotoAddedRunnable(private val listener: PhotoChangedListener,
                         private val isBlockValidation: Boolean) : Runnable {                          //czy walidacja ma byc zablokowana

    override fun run() {
        listener.activity.windowTouchable(true)
        if (listener.activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI || listener.activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            // The thumbnail is replaced only when the holder has one; otherwise the old image
            // stays.
            if (PhotoHolder.INSTANCE.lastThumbnail != null) {
                listener.activity.findViewById<CameraImageView>(R.id.lastPhotoView).setImageDrawable(PhotoHolder.INSTANCE.lastThumbnail)
                listener.activity.findViewById<CameraImageView>(R.id.lastPhotoView).setSizes(listener.activity.getResources().getDimensionPixelSize(R.dimen.bottom_icon_size), listener.activity.getResources().getDimensionPixelSize(R.dimen.thumbnail_margin))
            }
            listener.activity.finishAndCloseButtonUpdate(1f)
            if (listener.activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
                // A retaken photo has taken its old place; the next one is added at the end.
                PhotoHolder.INSTANCE.retake = false
                PhotoHolder.INSTANCE.currentIndex = null
                listener.activity.updateSceneHelperView()
            } else if (listener.activity.cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId) {
                // With no layout yet, photo one resets the selection, defaults the suggestion to
                // left-to-right and starts the accelerometer so onMovement can update it; later
                // photos stop tracking, and at exactly two the layout is determined from the
                // readings.
                if (listener.activity.cameraProperties.sceneLayout == CameraProperties.SCENE_LAYOUT_NONE) {
                    if (PhotoHolder.INSTANCE.photosCount() == 1) {
                        listener.activity._sceneLayoutSelected = false
                        listener.activity._suggestedSceneLayout = CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT
                        listener.activity._sensorDataReceiver!!.initAcceleromter()
                        val helper = listener.activity.findViewById<HelperLayout>(R.id.helperLayout)
                        if (helper != null) {
                            helper.suggestedSceneLayout = listener.activity._suggestedSceneLayout
                        }
                    } else {
                        listener.activity._sensorDataReceiver!!.stopMovementTracking()
                        if (PhotoHolder.INSTANCE.photosCount() == 2) {
                            listener.activity._sensorDataReceiver!!.getAccelerationValues()
                            listener.activity.determineSceneLayout()
                        }
                    }
                } else if (listener.activity._sceneLayoutSelected == false && PhotoHolder.INSTANCE.photosCount() == 3 && !isBlockValidation) {
                    listener.activity._sceneLayoutSelected = true
                    listener.activity.sendSceneLayoutBroadcast()
                    CameraDebug.logDebug("CameraActivity", "onPhotoAdded addPhoto index: 1")
                    listener.activity.sendAddPhotoBroadcast(1)
                    val sceneLayoutView = listener.activity.findViewById<Button>(R.id.sceneLayoutView)
                    sceneLayoutView.setVisibility(View.GONE)
                }
            }
            if (listener.activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                // Without a retake index, and outside the single and multi photo variants, the
                // arrow points at the next slot, whose index equals the photo count.
                if (PhotoHolder.INSTANCE.currentIndex == null && listener.activity.cameraProperties.sceneVariant != CameraProperties.SCENE_VARIANT_SINGLE_PHOTO && listener.activity.cameraProperties.sceneVariant != CameraProperties.SCENE_VARIANT_MULTI_PHOTO) {
                    if (listener.activity.canTakePicture()) {
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).showArrow = true
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout)._beginTime = 0
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).photoIndex = PhotoHolder.INSTANCE.photosCount()
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).invalidate()
                    }
                } else {
                    // A retake processes its own index; otherwise the newest photo is processed,
                    // so three photos give index 2.
                    if (PhotoHolder.INSTANCE.currentIndex != null) {
                        listener.activity._lastPhotoIndexToProcess = PhotoHolder.INSTANCE.currentIndex!!
                    } else {
                        listener.activity._lastPhotoIndexToProcess = PhotoHolder.INSTANCE.photosCount() - 1
                    }
                    // The arrow stays only for stitching scenes that can take another picture;
                    // otherwise it is hidden.
                    if (listener.activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING && listener.activity.canTakePicture()) {
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).showArrow = true
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout)._beginTime = 0
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).photoIndex = PhotoHolder.INSTANCE.photosCount()
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).invalidate()
                    } else {
                        listener.activity.findViewById<HelperLayout>(R.id.helperLayout).showArrow = false
                    }
                }
            }
            listener.activity.updatePhotoModeScene()
        }
    }
}
