/*
 * Turns broadcast intents into calls on the shared PhotoHolder.INSTANCE. onReceive reads the
 * action code and two optional extras, then dispatches in a single when block. Simple actions call
 * the holder directly. Per-photo actions go through private helpers that first check the intent's
 * SCENE_ID against the holder's current scene. The holder is the only state involved; this
 * receiver keeps no fields between broadcasts.
 */
package pl.zallatia.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus
import pl.zallatia.camera.util.photoServices.PhotoProblems

class AppRequestReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AppRequestReceiver"
    }

    /**
     * With a null intent the action stays -1, and the branches that use intent!! expect a non-null
     * intent; an action code that matches no branch is ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        var action = -1
        intent?.let {
            action = it.getIntExtra("APP_ACTION", CameraService.ACTION_NONE)
        }

        // Stays null unless the extras contain MESSAGE; it is only used by the show-progress
        // branch.
        var message: String? = null
        intent?.extras?.let {
            if (it.containsKey("MESSAGE")) {
                message = intent.getStringExtra("MESSAGE")
            }
        }

        // The flag is applied before the when block, so it is already set on the holder when any
        // handler for the same broadcast runs.
        intent?.extras?.let {
            if (it.containsKey("WAIT_FOR_SIGNAL_ON_FINISH_AND_BLOCK"))
                PhotoHolder.INSTANCE.waitForSignalOnFinishAndBlock(
                    intent.getBooleanExtra(
                        "WAIT_FOR_SIGNAL_ON_FINISH_AND_BLOCK",
                        false
                    )
                )
        }

        when (action) {
            CameraService.ACTION_FINISH -> {
                PhotoHolder.INSTANCE.onFinishRequest()
            }
            CameraService.ACTION_FINISH_AND_REJECT_BY_IR_SERVICE -> {
                PhotoHolder.INSTANCE.onFinishAndRejectByIrServiceRequest()
            }
            CameraService.ACTION_DETECTION_ERROR -> {
                PhotoHolder.INSTANCE.onDetectionError()
            }
            CameraService.ACTION_PHOTO_PATH_CHANGED -> {
                actionPhotoPathChanged(intent!!)
            }
            CameraService.ACTION_SCENE_ID_SET -> {
                actionSceneIdSet(intent!!)
            }
            CameraService.ACTION_PHOTO_UPLOAD_PROGRESS -> {
                actionPhotoUploadProgress(intent!!)
            }
            CameraService.ACTION_PHOTO_STATUS_CHANGED -> {
                actionPhotoStatusChanged(intent!!)
            }
            CameraService.ACTION_GET_PERMISSION_FOR_GEOLOCATION -> {
                PhotoHolder.INSTANCE.getPermissionForGeolocation()
            }
            CameraService.ACTION_SHOW_PROGRESS -> {
                PhotoHolder.INSTANCE.showProgress(message)
            }
            CameraService.ACTION_HIDE_PROGRESS -> {
                PhotoHolder.INSTANCE.hideProgress()
            }
            CameraService.ACTION_AUDIT_STATUS_CHANGED -> {
                actionAuditHasResults(intent!!)
            }
            CameraService.ACTION_BEFORE_SHOW_DIALOG -> {
                PhotoHolder.INSTANCE.onBeforeShowOuterDialog()
            }
            CameraService.ACTION_AFTER_CLOSE_DIALOG -> {
                PhotoHolder.INSTANCE.onAfterCloseOuterDialog()
            }
        }
    }

    /**
     * Only the first positive scene id is taken: once the holder's sceneId is above zero, later
     * broadcasts cannot replace it. A missing SCENE_ID reads as -1 and is dropped.
     */
    private fun actionSceneIdSet(intent: Intent) {
        if (PhotoHolder.INSTANCE.sceneId <= 0) {
            val sceneId = intent.getIntExtra("SCENE_ID", -1)
            CameraDebug.logDebug(TAG, "actionSceneIdSet sceneId= $sceneId")

            if (sceneId > 0) {
                PhotoHolder.INSTANCE.updateSceneId(sceneId)
            }
        }
    }

    /**
     * Broadcasts for another scene are ignored. A missing SCENE_ID reads as -1, which matches only
     * if the holder's sceneId is -1. A missing index or percent defaults to 0, so a bare intent
     * reports 0% for photo 0.
     */
    private fun actionPhotoUploadProgress(intent: Intent) {
        val sceneId = intent.getIntExtra("SCENE_ID", -1)
        if (PhotoHolder.INSTANCE.sceneId == sceneId) {
            val index = intent.getIntExtra("PHOTO_INDEX", 0)
            val progress = intent.getIntExtra("PROGRESS_PERCENT", 0)
            CameraDebug.logDebug(
                TAG,
                "actionPhotoUploadProgress sceneId= $sceneId index= $index progress= $progress"
            )

            PhotoHolder.INSTANCE.updateProgress(index, progress)
        }
    }

    /**
     * Absent PHOTO_PATH or THUMB_PATH extras come back null and overwrite the stored values. If
     * the holder has no photo data at that index, nothing changes.
     */
    private fun actionPhotoPathChanged(intent: Intent) {
        val sceneId = intent.getIntExtra("SCENE_ID", -1)
        if (PhotoHolder.INSTANCE.sceneId == sceneId) {
            val index = intent.getIntExtra("PHOTO_INDEX", 0)
            val photoPath = intent.getStringExtra("PHOTO_PATH")
            val photoThumbPath = intent.getStringExtra("THUMB_PATH")
            val photoData = PhotoHolder.INSTANCE.getPhotoData(index)
            photoData?.apply {
                this.path = photoPath
            }
            photoData?.apply {
                this.thumbnailPath = photoThumbPath
            }
        }
    }

    /**
     * A missing PHOTO_STATUS_ID defaults to UPLOADED, and that status skips the problems step.
     */
    private fun actionPhotoStatusChanged(intent: Intent) {
        val sceneId = intent.getIntExtra("SCENE_ID", -1)
        if (PhotoHolder.INSTANCE.sceneId == sceneId) {
            val index = intent.getIntExtra("PHOTO_INDEX", 0)
            val photoStatusId =
                intent.getIntExtra("PHOTO_STATUS_ID", PhotoStatus.UPLOADED.statusId)
            CameraDebug.logDebug(
                TAG,
                "actionPhotoStatusChanged sceneId: $sceneId index: $index photoStatusId: $photoStatusId"
            )
            // Problems are copied only for non-UPLOADED statuses that carry a PHOTO_PROBLEMS
            // extra. They are stored before updateStatus runs, so the photo data already holds
            // them when the status changes.
            if (photoStatusId != PhotoStatus.UPLOADED.statusId) {
                if (intent.extras!!.containsKey("PHOTO_PROBLEMS")) {
                    val problems = intent.getParcelableExtra<PhotoProblems>("PHOTO_PROBLEMS")
                    val photoData = PhotoHolder.INSTANCE.getPhotoData(index)
                    CameraDebug.logDebug(
                        TAG,
                        "actionPhotoStatusChanged sceneId: $sceneId index: $index photoStatusId: $photoStatusId problemsCount: ${photoData?.problems?.count()} photoQualityResultCount: ${problems.count()}"
                    )
                    photoData?.apply {
                        this.problems = problems
                    }
                }
            }
            // Runs for every matching scene, whether or not problems were attached.
            PhotoHolder.INSTANCE.updateStatus(index, photoStatusId)
        }
    }

    /**
     * The scene id is logged before the scene check, so mismatched broadcasts still show up in the
     * debug log.
     */
    private fun actionAuditHasResults(intent: Intent) {
        val sceneId = intent.getIntExtra("SCENE_ID", -1)
        CameraDebug.logDebug(
            TAG,
            "actionAuditHasResults param_sceneId= $sceneId sceneId= ${PhotoHolder.INSTANCE.sceneId}"
        )
        if (PhotoHolder.INSTANCE.sceneId == sceneId) {
            val hasResults = intent.getBooleanExtra("AUDIT_HAS_RESULTS", false)
            // Absent extras become null rather than a default. For example, an intent without
            // PHOTO_INDEX passes index null, while one carrying PHOTO_INDEX=2 passes 2.
            val json =
                if (intent.hasExtra("JSON_RESULTS")) intent.getStringExtra(
                    "JSON_RESULTS"
                ) else null
            val index =
                if (intent.hasExtra("PHOTO_INDEX")) intent.getIntExtra(
                    "PHOTO_INDEX",
                    -1
                ) else null
            PhotoHolder.INSTANCE.onAuditResultsReceived(hasResults, json, index)
            CameraDebug.logDebug(
                TAG,
                "actionAuditHasResults sceneId= $sceneId hasResults= $hasResults index= $index"
            )
        }
    }
}
