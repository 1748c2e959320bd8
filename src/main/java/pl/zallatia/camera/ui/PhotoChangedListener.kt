/*
 * Turns photo callbacks into camera-activity reactions: dialogs, progress, broadcasts or finishing
 * the activity. The recurring isBlockValidation test holds the add broadcast back until
 * onPhotoChanged reports whether the photo passed. Callbacks can arrive off the main thread, so
 * view work is posted with runOnUiThread, or the callback calls itself again on the main looper.
 * Shared state lives on the activity: _maxNumberOfPhotosReached, _sceneLayoutSelected and
 * _lastPhotoIndexToProcess.
 */
package pl.zallatia.camera.ui

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.CameraService
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.ui.gallery.IOnPhotoChangedListener
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoData
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.ValidationMode
import pl.zallatia.camera.util.photoServices.PhotoProblems

class PhotoChangedListener(val activity: CameraActivity) : IOnPhotoChangedListener {
    override fun onPhotoAdded(index: Int) {        
        val isBlockValidation: Boolean
        // Only the first add that finds the limit reached shows the info dialog, and that add
        // skips the usual handling; the flag keeps later adds from showing it again.
        if(!activity._maxNumberOfPhotosReached && activity.isMaxNumberOfPhotosReached){
            activity._maxNumberOfPhotosReached = true
            val infoDialog =
                        InfoDIalog.newInstance(activity._deviceOrientation, MessageUtils.getMessage(CameraTranslations.MAX_NUMBER_OF_PHOTOS_REACHED), 
                            InfoDialogClickListener(this, index),
                            activity.cameraProperties.isDarkMode
                        )
            // The review screen may still cover the camera, which then shows the dialog on its return.
            activity.supportFragmentManager.beginTransaction().add(infoDialog, "info_dialog").commitAllowingStateLoss()
        } else {
            // Kotlin's && binds tighter than ||, so this reads as (BLOCK mode and the photo is to
            // be analyzed) or stitching; stitching alone is enough.
            isBlockValidation =
                    activity.cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId &&
                            activity.shouldAnalizePhoto() ||
                            activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING
            if (isBlockValidation) {
                activity.dismissProgress()
                // Stitching without BLOCK mode only dismisses progress; the analysis progress
                // appears only in BLOCK mode and only while the decor view is shown.
                if (activity.cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId) {
                    if (activity.window.decorView.isShown)
                        activity._progress = showProgressDialog(
                            activity,
                             MessageUtils.getMessage(CameraTranslations.PHOTO_ANALYZE_IN_PROGRESS)
                        )
                }
            }
            CameraDebug.logDebug("CameraActivity", "onPhotoAdded index: $index")
            // The flag is passed on to PhotoAddedRunnable, which runs on the UI thread.
            activity.runOnUiThread(PhotoAddedRunnable(this, isBlockValidation))
        }
    }

    override fun afterAddPhoto(index: Int) {
        // Handled on the UI thread, after the PhotoAddedRunnable that onPhotoAdded posted there,
        // which may fix the scene layout that this add's broadcast depends on.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { afterAddPhoto(index) }
            return
        }
        CameraDebug.logDebug("CameraActivity", "afterAddPhoto index: $index")
        val isBlockValidation =
            activity.cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId && activity.shouldAnalizePhoto() ||
                    activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING
        // Under block validation no broadcast is sent here; onPhotoChanged sends it once the photo
        // passes.
        if (isBlockValidation)
            return

        if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SINGLE || activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI || activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) {            
            // In scene mode, before a layout is selected only index 0 is broadcast here; for
            // example, index 1 is skipped.
            if((activity.cameraProperties.photoMode != CameraProperties.PHOTO_MODE_SCENE) || (index == 0) || activity._sceneLayoutSelected){
                activity.sendAddPhotoBroadcast(index)
            }
            // Single mode ends the activity with the last photo file right after broadcasting it.
            if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SINGLE) {
                activity.finishWithImageResult(
                    PhotoHolder.INSTANCE.lastPhotoFile
                )
            }
            // In the single-photo scene variant, auditResultsReceived is where the scene is later
            // finished.
            if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && activity.cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO) {
                activity.showProgress()
            }
        }
    }

    /**
     * Under block validation this clears the progress, stops on a failed photo without any add
     * broadcast, and otherwise sends the add broadcast that afterAddPhoto held back; without block
     * validation it only sends a changed broadcast.
     */
    override fun onPhotoChanged(index: Int, wasProblem: Boolean, photoProblems: PhotoProblems) {
        val isBlockValidation =
            activity.cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId && activity.shouldAnalizePhoto() ||
                    activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING
        CameraDebug.logDebug("CameraActivity", "onPhotoChanged index: $index wasProblem: $wasProblem isBlockValidation: $isBlockValidation")
        if(isBlockValidation){
            activity.dismissProgress()
            
            if (wasProblem) {
				if(activity.cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId)
				{
					activity.showErrorWithPhotoPreviewActivity(photoProblems)
					
					// In the stitching scene variant, the rejected photo is announced with
					// ACTION_ADD_INCORRECT_PHOTO and then removed from PhotoHolder.
					if(activity.cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_STICHING){
						activity.sendAddPhotoBroadcast(index, CameraService.ACTION_ADD_INCORRECT_PHOTO)
						PhotoHolder.INSTANCE.deleteIncorrectPhoto(index)
					}
				}else if (activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING){
                    // For stitching without BLOCK mode, the UI thread hides the overlap buttons,
                    // asks for a repeat shot and stops the overlap images.
                    activity.runOnUiThread(Runnable {
                        activity.hideSceneOverlapButtons()
                        activity.showInfoDialog(MessageUtils.getMessage(IMessage.MSG_PHOTO_QUALITY_INCORRECT), MessageUtils.getMessage(IMessage.MSG_BUTTON_REPEAT),null)
                        activity.stopOverlapImages()
                    })
                }
                return
            }
            // A passed stitching photo re-enables the shutter and restarts the overlap images for
            // the next shot.
            activity.runOnUiThread(Runnable {
                if (activity.cameraProperties.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING) {
                    activity.shutterButtonView.isClickable = true
                    activity.takeImageButton.isEnabled = true
                    activity.startOverlapImages()
                }
            })
            if(activity.cameraProperties.photoMode != CameraProperties.PHOTO_MODE_SCENE)
                activity.sendAddPhotoBroadcast(index)
            else{
                // The third photo fixes the scene layout. It sets the flag, broadcasts the layout,
                // then sends index 1, which was held back while no layout was selected, and then
                // the current index. For example, index 2 with three photos sends the layout, then
                // 1, then 2, and the layout buttons are disabled.
                if(!activity._sceneLayoutSelected && (PhotoHolder.INSTANCE.photosCount() == 3)){
                    activity._sceneLayoutSelected = true
                    activity.sendSceneLayoutBroadcast()
                    activity.sendAddPhotoBroadcast(1)
                    activity.sendAddPhotoBroadcast(index)
                    activity.runOnUiThread(Runnable {
                        activity.disableSceneLayoutSelectionButtons()
                    })
                }
                else if((index == 0) || activity._sceneLayoutSelected){
                    activity.sendAddPhotoBroadcast(index)
                }
            }
            if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SINGLE) {
                activity.finishWithImageResult(
                    PhotoHolder.INSTANCE.lastPhotoFile
                )
            }
        } else {
            CameraDebug.logDebug("CameraActivity", "onPhotoChanged index: $index")
            // Without block validation, index 0 always gets a changed broadcast; other indexes get
            // one only when a scene layout is set.
            if((index == 0) || activity.cameraProperties.sceneLayout != CameraProperties.SCENE_LAYOUT_NONE)
                activity.sendPhotoChangedBroadcast(index)
        }
    }

    override fun onProgressChanged(index: Int, progress: Int) {
    }

    override fun onPhotoDeleted(index: Int, photoData: PhotoData) {
        // A retake deletes the old photo on PhotoHolder's thread; the views are the UI thread's.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { onPhotoDeleted(index, photoData) }
            return
        }
        CameraDebug.logDebug("CameraActivity", "onPhotoDeleted index: $index")
        // Only multi mode updates the last-photo thumbnail and broadcasts the removal; other modes
        // ignore the delete.
        if (activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            // With no photo left, the thumbnail view is cleared.
            if (PhotoHolder.INSTANCE.lastThumbnail != null)
                activity.findViewById<CameraImageView>(
                    R.id.lastPhotoView
                ).setImageDrawable(PhotoHolder.INSTANCE.lastThumbnail)
            else
                activity.findViewById<CameraImageView>(R.id.lastPhotoView).setImageDrawable(null)
            activity.findViewById<CameraImageView>(R.id.lastPhotoView).setSizes(
                activity.resources.getDimensionPixelSize(R.dimen.bottom_icon_size),
                activity.resources.getDimensionPixelSize(R.dimen.thumbnail_margin)
            )
            activity.updateSceneHelperView()

            // The removal goes out as an in-process local broadcast carrying the scene id,
            // ACTION_REMOVE_PHOTO and the deleted photo's data.
            val intent = Intent()
            intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
            intent.putExtra("CAMERA_ACTION", CameraService.ACTION_REMOVE_PHOTO)
            intent.putExtra("PHOTO_DATA", photoData)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        }
    }

    override fun onAnyPhotoStatusChanged(photoStatusId: Int) {
        CameraDebug.logDebug("CameraActivity", "onAnyPhotoStatusChanged photoStatusId: $photoStatusId")
        // Status changes may come from any thread, so the view update is posted to the UI thread.
        activity.runOnUiThread(AnyPhotoStatusChangedRunnable(this, photoStatusId))
    }

    override fun onPhotoStatusChanged(index: Int, photoStatusId: Int) {
        CameraDebug.logDebug("CameraActivity", "onPhotoStatusChanged index: $index photoStatusId: $photoStatusId")
        // The index is only logged; the runnable gets just the status id.
        activity.runOnUiThread(PhotoStatusChangedRunnable(this, photoStatusId))
    }

    override fun onSceneIdSet() {
    }

    override fun auditResultsReceived(hasResult: Boolean, jsonResults: String?, photoIndex: Int?) {
        CameraDebug.logDebug("CameraActivity", "auditResultsReceived hasResult: $hasResult")
        // A single-photo scene finishes at once: with a result it ends with
        // ACTION_FINISH_AND_BLOCK and the JSON, and without one it cancels and closes.
        if(activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && activity.cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO){
            if(hasResult)
                activity.sceneFinish(CameraService.ACTION_FINISH_AND_BLOCK, false, jsonResults)
            else
                activity.sceneFinish(CameraService.ACTION_CANCEL_AND_CLOSE, false,null)
        }else if(activity.cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE && activity.cameraProperties.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO){            
            // Quitting and rejecting are allowed in the finish dialog only when there is no
            // result.
            activity._sceneFinishDialog?.setCanQuitAndReject(!hasResult)
            if(hasResult){
               // The STITCHING_IN_PROGRESS index carries no per-photo result, so the pending index
               // is just cleared.
               if(photoIndex != null && photoIndex == Constants.STITCHING_IN_PROGRESS){
                    activity._lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS
                } else{
                    // The per-photo result is broadcast, and the pending index is cleared only
                    // when it matches; for example, with 3 pending, a result for 2 keeps waiting
                    // for 3.
                    if(photoIndex != null && jsonResults != null){
                        activity.sendPhotoResultBroadcast(photoIndex, jsonResults)
                        if(activity._lastPhotoIndexToProcess == photoIndex)
                            activity._lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS
                    }
                }
            }
        }
        else{
            // Other modes only update the finish dialog, if one exists.
            activity._sceneFinishDialog?.setCanQuitAndReject(!hasResult)
        }
    }

    override fun onDetectionError() {
        // After a detection error, no photo is awaited any more.
        activity._lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS
    }
}
