/*
 * Keeps one process-wide CameraTranslations store behind static helpers and fills it with text.
 * initDefault writes a text from the app's string resources for each message id,
 * setCameraTranslations merges caller-supplied texts into the same store, and getMessage reads
 * from it. The overload with a default covers ids whose lookup yields null. Because initDefault
 * and setCameraTranslations both write into this one object, callers that use both should settle
 * which of them runs last, since either may supply a text for the same id.
 */
package pl.zallatia.camera.util

import android.content.res.Resources

import pl.zallatia.camera.R
import pl.zallatia.camera.ui.IMessage

/**
 * Has no instance state: every member lives on the companion, so callers use
 * MessageUtils.getMessage(...) and the other helpers directly on the class.
 */
class MessageUtils {
    companion object {
        /**
         * The reference is a val, so setCameraTranslations and initDefault change the contents of
         * this single store rather than swapping it, and every caller in the process sees the same
         * texts.
         */
        private val cameraTranslations = CameraTranslations()

        /**
         * Hands the lookup straight to CameraTranslations and does no fallback of its own.
         */
        fun getMessage(messageId: Int) = cameraTranslations.getMessage(messageId)

        /**
         * Returns default only when the lookup yields null. A stored empty string is not null, so
         * it is returned as is rather than replaced by default.
         */
        fun getMessage(messageId: Int, default: String) = getMessage(messageId) ?: default

        /**
         * The field is a val, so the passed object is not kept as the store. Its entries are
         * copied into the existing store through addAll, next to anything initDefault or earlier
         * calls put there.
         */
        fun setCameraTranslations(cameraTranslations: CameraTranslations) {
            this.cameraTranslations.addAll(cameraTranslations)
        }

        /**
         * Resources.getString resolves each text for the configuration current at the time of the
         * call, so the stored defaults follow the locale active when this runs and do not follow a
         * later locale change unless it is called again. Each line pairs one message id with one
         * string resource. A new id in CameraTranslations gets a default text here only if a
         * matching line is added.
         */
        fun initDefault(resources: Resources) {
            cameraTranslations.setMessage(CameraTranslations.FINISH, resources.getString(R.string.finish))
            cameraTranslations.setMessage(CameraTranslations.ACCEPT, resources.getString(R.string.review_btn_accept))
            cameraTranslations.setMessage(CameraTranslations.ACCEPT_ANYWAY, resources.getString(R.string.review_btn_accept_anyway))
            cameraTranslations.setMessage(CameraTranslations.RETAKE, resources.getString(R.string.review_btn_retake))
            cameraTranslations.setMessage(CameraTranslations.REQUIRED_CONDITIONS, resources.getString(R.string.required_conditions_text))
            cameraTranslations.setMessage(CameraTranslations.REASONS, resources.getString(R.string.reasons_text))
            cameraTranslations.setMessage(CameraTranslations.PHOTO_ANALYZE_IN_PROGRESS, resources.getString(R.string.review_progress_info))
            cameraTranslations.setMessage(CameraTranslations.OVEREXPOSED, resources.getString(R.string.warning_overexposed))
            cameraTranslations.setMessage(CameraTranslations.LOW_LIGHT, resources.getString(R.string.warning_low_light))
            cameraTranslations.setMessage(CameraTranslations.BLURRY, resources.getString(R.string.warning_blurry))
            cameraTranslations.setMessage(CameraTranslations.ORIENTATION_CHANGE_FORBIDDEN, resources.getString(R.string.orientation_change_forbidden))
            cameraTranslations.setMessage(CameraTranslations.SCENE_CHOOSE_SCEENE_LAYOUT, resources.getString(R.string.choose_scene_layout))
            cameraTranslations.setMessage(CameraTranslations.SCENE_OR, resources.getString(R.string.choose_scene_or))
            cameraTranslations.setMessage(CameraTranslations.SCENE_FINISH, resources.getString(R.string.choose_scene_finish))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_TITLE, resources.getString(R.string.finish_dialog_title))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_FINISH_AND_BLOCK, resources.getString(R.string.finish_dialog_finish_and_block))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_COMPLETE_LATER, resources.getString(R.string.finish_dialog_complete_later))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_QUIT_AND_REJECT_AUDIT, resources.getString(R.string.finish_dialog_quit_and_reject_audit))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_CANCEL, resources.getString(R.string.finish_dialog_cancel))
            cameraTranslations.setMessage(CameraTranslations.YES, resources.getString(R.string.yes))
            cameraTranslations.setMessage(CameraTranslations.NO, resources.getString(R.string.no))
            cameraTranslations.setMessage(CameraTranslations.CANCEL_DIALOG_TITLE, resources.getString(R.string.cancel_dialog_title))
            cameraTranslations.setMessage(CameraTranslations.CANCEL_DIALOG_MESSAGE, resources.getString(R.string.cancel_dialog_message))
            cameraTranslations.setMessage(CameraTranslations.INCORRECT_EXPOSITION, resources.getString(R.string.warning_incorrect_exposition))
            cameraTranslations.setMessage(CameraTranslations.STITCHING_ERROR, resources.getString(R.string.warning_stitching_error))
            cameraTranslations.setMessage(CameraTranslations.LOCATION_PERMISSION_GRANTED, resources.getString(R.string.location_permission_granted))
            cameraTranslations.setMessage(CameraTranslations.LOCATION_PERMISSION_DENIED, resources.getString(R.string.location_permission_denied))
            cameraTranslations.setMessage(CameraTranslations.PLANE_DISCOVERY_INSTRUCTION, resources.getString(R.string.plane_discovery_instruction))
            cameraTranslations.setMessage(CameraTranslations.CAMERA_PERMISSION_DENIED, resources.getString(R.string.camera_permission_denied))
            cameraTranslations.setMessage(CameraTranslations.STORAGE_PERMISSION_DENIED, resources.getString(R.string.storage_permission_denied))
            cameraTranslations.setMessage(CameraTranslations.PHOTO_NOT_AVAILABLE, resources.getString(R.string.photo_not_available))
            cameraTranslations.setMessage(CameraTranslations.CANCEL, resources.getString(R.string.cancel))
            cameraTranslations.setMessage(CameraTranslations.SAVE, resources.getString(R.string.save))
            cameraTranslations.setMessage(CameraTranslations.CLOSE, resources.getString(R.string.close))
            cameraTranslations.setMessage(CameraTranslations.PROCESSING_PICTURES, resources.getString(R.string.processing_pictures))
            cameraTranslations.setMessage(CameraTranslations.SWITCH_TO_HORIZONTAL, resources.getString(R.string.switch_to_horizontal))
            cameraTranslations.setMessage(CameraTranslations.SWITCH_TO_VERTICAL, resources.getString(R.string.switch_to_vertical))
            cameraTranslations.setMessage(CameraTranslations.BACK, resources.getString(R.string.back))
            cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_FINISH_AND_SHOW_OUTCOME, resources.getString(R.string.finish_dialog_finish_and_show_outcome))
            cameraTranslations.setMessage(CameraTranslations.REJECTED_MESSAGE, resources.getString(R.string.rejected_message))
            cameraTranslations.setMessage(CameraTranslations.MAX_NUMBER_OF_PHOTOS_REACHED, resources.getString(R.string.max_number_of_photos_reached))
            cameraTranslations.setMessage(CameraTranslations.OK, resources.getString(R.string.ok))
            cameraTranslations.setMessage(CameraTranslations.RETAKE_PHOTO_NUMBER, resources.getString(R.string.retake_photo_number))
            // These two ids come from IMessage rather than CameraTranslations, but they go into
            // the same store, so getMessage reads them the same way.
            cameraTranslations.setMessage(IMessage.MSG_PHOTO_QUALITY_INCORRECT, resources.getString(R.string.photo_quality_incorrect))
            cameraTranslations.setMessage(IMessage.MSG_BUTTON_REPEAT, resources.getString(R.string.button_repeat))
        }
    }
}
