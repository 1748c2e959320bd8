/*
 * Collects shared request codes, status values, result codes and Intent extra keys for the camera
 * module, exposed to Java as static fields through @JvmField.
 */
package pl.zallatia.camera.util

object Constants {

    /**
     * Request codes are distinct, so a result or permission callback can tell which request it
     * answers.
     */
    @JvmField val REQUEST_CAMERA_PERMISSION: Int         = 1000
    @JvmField val PHOTO_PREVIEW_ACTIVITY_CODE: Int       = 1001
    @JvmField val PHOTO_CHOSEN_ACTIVITY_CODE: Int        = 1002
    @JvmField val REQUEST_STORAGE_PERMISSION: Int        = 1003
    @JvmField val REQUEST_LOCATION_PERMISSION: Int       = 1004
    /**
     * These are negative values, kept apart from the positive request and result codes.
     */
    @JvmField val NO_PICTURE_TO_PROCESS: Int             = -1
    @JvmField val STITCHING_IN_PROGRESS: Int             = -2
    @JvmField val RESULT_CODE_FOUND: Int                 = 1
    @JvmField val RESULT_CODE_NOT_FOUND: Int                 = 2

    /**
     * Extra keys must match on both the putting side and the reading side; renaming a value breaks
     * lookup of extras written under the old key.
     */
    @JvmField val EXTRA_CURRENT_INDEX: String            = "CURRENT_INDEX"
    @JvmField val EXTRA_PHOTO_ANALYZED: String           = "PHOTO_ANALYZED"
    @JvmField val EXTRA_PHOTO_PROBLEMS: String           = "PHOTO_PROBLEMS"
    @JvmField val EXTRA_RECEIVER_ID: String              = "CAMERA_RECEIVER_ID"
    @JvmField val EXTRA_CAMERA_DATA: String              = "CAMERA_DATA"
    @JvmField val EXTRA_CAMERA_PHOTO_MODE: String        = "CAMERA_PHOTO_MODE"
    @JvmField val EXTRA_CAMERA_IS_DARK_MODE: String      = "IS_DARK_MODE"
    @JvmField val EXTRA_SHOW_FINISH_DIALOG: String       = "SHOW_FINISH_DIALOG"
    @JvmField val EXTRA_TEST_MODE: String                = "TEST_MODE"
    @JvmField val EXTRA_CAMERA_PROPERTIES: String        = "CAMERA_PROPERTIES"
    @JvmField val EXTRA_CAMERA_3D_MODEL_URI: String      = "3D_MODEL_URI"
    @JvmField val EXTRA_BARCODE_RESULT: String      = "BarcodeId"
    @JvmField val EXTRA_BARCODE_FORMAT: String      = "BarcodeFormat"

    @JvmField val EXTRA_STITCHING_VALIDATOR: String = "STITCHING_VALIDATOR"

}
