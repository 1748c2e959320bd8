package pl.zallatia.camera

/**
 * Constant values for camera
 */
class CameraService {
    /**
     * Holds only compile-time constants shared by the camera side and the application side of the
     * broadcasts. Action values fall into two ranges: 1 to 18 for camera actions sent under
     * CAMERA_ACTION, and 100 to 110 for application actions sent under APP_ACTION. Values are
     * compared as plain integers, so each must stay unique within its key, and ACTION_NONE (-1)
     * must never be reused as a real action; it serves as the default when an intent carries no
     * action. The broadcast names and parameter keys must match exactly on sender and receiver,
     * since a renamed key is read back as missing rather than failing loudly. New values should be
     * appended rather than renumbered, because a receiver built against older numbers would
     * otherwise dispatch to the wrong handler.
     */
    companion object {
        /**
         * Broadcast name for camera actions
         */
        const val CAMERA_RECEIVER = "pl.zallatia.camera.intent.action.CAMERA_RECEIVER"

        /**
         * Broadcast name for toast messages in camera service.
         */
        const val TOAST_RECEIVER = "pl.zallatia.camera.intent.action.TOAST_RECEIVER"

        /**
         * Broadcast name for application actions
         */
        const val APP_RECEIVER = "pl.zallatia.camera.intent.action.APP_RECEIVER"

        /**
         * Intent parameter name for camera scene layout.
         */
        const val PARAM_SCENE_LAYOUT = "SCENE_LAYOUT"

        /**
         * Intent parameter name for camera receiver id.
         */
        const val PARAM_RECEIVER_ID = "RECEIVER_ID"

        /**
         * Intent parameter name for photo path.
         */
        const val PARAM_PHOTO_PATH = "PHOTO_PATH"

        /**
         * Intent parameter name for thumb path.
         */
        const val PARAM_THUMB_PATH = "THUMB_PATH"

        /**
         * Intent parameter name for message.
         */
        const val PARAM_MESSAGE = "MESSAGE"

        /**
         * Intent parameter name for camera scene id.
         */
        const val PARAM_SCENE_ID = "SCENE_ID"

        /**
         * Intent parameter name for photo index.
         */
        const val PARAM_PHOTO_INDEX = "PHOTO_INDEX"

        /**
         * Intent parameter name for photo status id.
         */
        const val PARAM_PHOTO_STATUS_ID = "PHOTO_STATUS_ID"

        /**
         * Intent parameter name for photo problems.
         */
        const val PARAM_PHOTO_PROBLEMS = "PHOTO_PROBLEMS"

        /**
         * Intent parameter name for retake flag.
         */
        const val PARAM_RETAKE = "RETAKE"

        /**
         * Intent parameter name for progress value (percents).
         */
        const val PARAM_PROGRESS_PERCENT = "PROGRESS_PERCENT"

        /**
         * Intent parameter name for audit has results flag.
         */
        const val PARAM_AUDIT_HAS_RESULTS = "AUDIT_HAS_RESULTS"

        /**
         * Intent parameter name for json with results.
         */
        const val PARAM_JSON_RESULTS = "JSON_RESULTS"

        /**
         * Action id key in intent for camera actions.
         */
        const val CAMERA_ACTION = "CAMERA_ACTION"

        /**
         * Action id key in intent for application actions.
         */
        const val APP_ACTION = "APP_ACTION"

        /**
         * Action value for no action.
         */
        const val ACTION_NONE = -1

        /**
         * Action value for scene layout chosen.
         */
        const val ACTION_SCENE_LAYOUT_CHOSEN = 1

        /**
         * Action value for add photo to audit.
         */
        const val ACTION_ADD_PHOTO = 2

        /**
         * Action value for remove photo.
         */
        const val ACTION_REMOVE_PHOTO = 3

        /**
         * Action value for scene id set.
         */
        const val ACTION_SCENE_ID_SET = 4

        /**
         * Action value for showing photo upload progress.
         */
        const val ACTION_PHOTO_UPLOAD_PROGRESS = 5

        /**
         * Action value for photo status changed.
         */
        const val ACTION_PHOTO_STATUS_CHANGED = 6

        /**
         * Action value for getting permission check.
         */
        const val ACTION_GET_PERMISSION_FOR_GEOLOCATION = 7

        /**
         * Action value for showing progress
         */
        const val ACTION_SHOW_PROGRESS = 8

        /**
         * Action value for hide progress
         */
        const val ACTION_HIDE_PROGRESS = 9

        /**
         * Action value for audit status changeds
         */
        const val ACTION_AUDIT_STATUS_CHANGED = 10

        /**
         * Action value for before show dialog
         */
        const val ACTION_BEFORE_SHOW_DIALOG = 11

        /**
         * Action value for after close dialog
         */
        const val ACTION_AFTER_CLOSE_DIALOG = 12

        /**
         * Action value for photo changed
         */
        const val ACTION_PHOTO_CHANGED = 13

        /**
         * Action value for add incorrect photo to audit.
         */
        const val ACTION_ADD_INCORRECT_PHOTO = 14

        /**
         * Action value for photo path changed.
         */
        const val ACTION_PHOTO_PATH_CHANGED = 15

        /**
         * Action value for photo recognition results.
         */
        const val ACTION_PHOTO_RESULTS = 16

        /**
         * Action value for detect photo
         */
        const val ACTION_DETECT_PHOTO = 17

        /**
         * Action value for show toast
         */
        const val ACTION_SHOW_TOAST = 18

        /**
         * Action value for finish and block phone.
         */
        const val ACTION_FINISH_AND_BLOCK = 101

        /**
         * Action value for cancel and close scene.
         */
        const val ACTION_CANCEL_AND_CLOSE = 100

        /**
         * Action value for complete audit later.
         */
        const val ACTION_COMPLETE_LATER = 102

        /**
         * Action value for quit and reject audit.
         */
        const val ACTION_QUIT_AND_REJECT_AUDIT = 103

        /**
         * Action value for finish audit
         */
        const val ACTION_FINISH = 104

        /**
         * Action value for location permission granted.
         */
        const val ACTION_LOCATION_PERMISSION_GRANTED = 105

        /**
         * Action value for location permission denied.
         */
        const val ACTION_LOCATION_PERMISSION_DENIED = 106

        /**
         * Action value for created.
         */
        const val ACTION_CREATED = 107

        /**
         * Action value for finish and reject by IR service
         */
        const val ACTION_FINISH_AND_REJECT_BY_IR_SERVICE = 108

        /**
         * Action value for error detection
         */
        const val ACTION_DETECTION_ERROR = 109

        /**
         * Action value for stitch images
         */
        const val ACTION_STITCH_IMAGES = 110

        /**
         * Intent parameter name for waiting for signal before finish audit and block phone.
         */
        const val PARAM_WAIT_FOR_SIGNAL_ON_FINISH_AND_BLOCK = "WAIT_FOR_SIGNAL_ON_FINISH_AND_BLOCK"

        /**
         * Intent parameter name for photo data.
         */
        const val PARAM_PHOTO_DATA = "PHOTO_DATA"

        /**
         * Intent parameter name for picture orientation.
         */
        const val PARAM_PICTURE_ORIENTATION = "PICTURE_ORIENTATION"

        /**
         * Intent parameter name for camera toast message.
         */
        const val CAMERA_TOAST_MSG = "CAMERA_TOAST_MSG"
    }
}
