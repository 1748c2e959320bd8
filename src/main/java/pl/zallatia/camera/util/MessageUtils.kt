package pl.zallatia.camera.util

import android.content.res.Resources

import pl.zallatia.camera.R

/**
 * Holds one process-wide set of camera UI strings keyed by numeric message id; callers look
 * strings up by id, so the ids set here are the contract other code depends on.
 */
class MessageUtils {
    companion object {
        private val cameraTranslations = CameraTranslations()

        /**
         * Returns null when no string has been stored for the id, so callers that need text should
         * use the overload with a default.
         */
        fun getMessage(messageId: Int) = cameraTranslations.getMessage(messageId)

        /**
         * Falls back to the given default only when the lookup yields null; an empty stored string
         * is returned as is.
         */
        fun getMessage(messageId: Int, default: String) = getMessage(messageId) ?: default

        /**
         * Merges the given translations into the existing set rather than replacing it, so ids set
         * earlier and not in the argument stay in place.
         */
        fun setCameraTranslations(cameraTranslations: CameraTranslations) {
            this.cameraTranslations.addAll(cameraTranslations)
        }

        /**
         * Fills the ids from the app's string resources. Ids 14 to 17 are never set here, so
         * lookups for them return null unless added through setCameraTranslations. Calling this
         * after setCameraTranslations will overwrite any supplied translations for the same ids,
         * so call it first.
         */
        fun initDefault(resources: Resources) {
            cameraTranslations.setMessage(0, resources.getString(R.string.finish))
            cameraTranslations.setMessage(1, resources.getString(R.string.review_btn_accept))
            cameraTranslations.setMessage(2, resources.getString(R.string.review_btn_accept_anyway))
            cameraTranslations.setMessage(3, resources.getString(R.string.review_btn_retake))
            cameraTranslations.setMessage(4, resources.getString(R.string.required_conditions_text))
            cameraTranslations.setMessage(5, resources.getString(R.string.reasons_text))
            cameraTranslations.setMessage(6, resources.getString(R.string.review_progress_info))
            cameraTranslations.setMessage(7, resources.getString(R.string.warning_overexposed))
            cameraTranslations.setMessage(8, resources.getString(R.string.warning_low_light))
            cameraTranslations.setMessage(9, resources.getString(R.string.warning_blurry))
            cameraTranslations.setMessage(10, resources.getString(R.string.orientation_change_forbidden))
            cameraTranslations.setMessage(11, resources.getString(R.string.choose_scene_layout))
            cameraTranslations.setMessage(12, resources.getString(R.string.choose_scene_or))
            cameraTranslations.setMessage(13, resources.getString(R.string.choose_scene_finish))
            cameraTranslations.setMessage(18, resources.getString(R.string.finish_dialog_title))
            cameraTranslations.setMessage(19, resources.getString(R.string.finish_dialog_finish_and_block))
            cameraTranslations.setMessage(20, resources.getString(R.string.finish_dialog_complete_later))
            cameraTranslations.setMessage(21, resources.getString(R.string.finish_dialog_quit_and_reject_audit))
            cameraTranslations.setMessage(22, resources.getString(R.string.finish_dialog_cancel))
            cameraTranslations.setMessage(23, resources.getString(R.string.yes))
            cameraTranslations.setMessage(24, resources.getString(R.string.no))
            cameraTranslations.setMessage(25, resources.getString(R.string.cancel_dialog_title))
            cameraTranslations.setMessage(26, resources.getString(R.string.cancel_dialog_message))
            cameraTranslations.setMessage(27, resources.getString(R.string.warning_incorrect_exposition))
            cameraTranslations.setMessage(28, resources.getString(R.string.warning_stitching_error))
            cameraTranslations.setMessage(29, resources.getString(R.string.location_permission_granted))
            cameraTranslations.setMessage(30, resources.getString(R.string.location_permission_denied))
            cameraTranslations.setMessage(31, resources.getString(R.string.plane_discovery_instruction))
            cameraTranslations.setMessage(32, resources.getString(R.string.camera_permission_denied))
            cameraTranslations.setMessage(33, resources.getString(R.string.storage_permission_denied))
            cameraTranslations.setMessage(34, resources.getString(R.string.photo_not_available))
            cameraTranslations.setMessage(35, resources.getString(R.string.cancel))
            cameraTranslations.setMessage(36, resources.getString(R.string.save))
            cameraTranslations.setMessage(37, resources.getString(R.string.close))
            cameraTranslations.setMessage(38, resources.getString(R.string.processing_pictures))
            cameraTranslations.setMessage(39, resources.getString(R.string.switch_to_horizontal))
            cameraTranslations.setMessage(40, resources.getString(R.string.switch_to_vertical))
            cameraTranslations.setMessage(41, resources.getString(R.string.back))
            cameraTranslations.setMessage(42, resources.getString(R.string.finish_dialog_finish_and_show_outcome))
            cameraTranslations.setMessage(43, resources.getString(R.string.rejected_message))
            cameraTranslations.setMessage(44, resources.getString(R.string.max_number_of_photos_reached))
            cameraTranslations.setMessage(45, resources.getString(R.string.ok))
            cameraTranslations.setMessage(46, resources.getString(R.string.retake_photo_number))
            cameraTranslations.setMessage(47, resources.getString(R.string.photo_quality_incorrect))
            cameraTranslations.setMessage(48, resources.getString(R.string.button_repeat))
        }
    }
}
