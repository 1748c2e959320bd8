/*
 * Holds the settings for one camera session as a mutable Parcelable, so they can be sent between
 * Android components. The private no-argument constructor only applies the property defaults. The
 * photo-mode constructor adds scene presets on top of them. The Parcel constructor restores fields
 * in exactly the order writeToParcel emits them. setupCameraProperties copies a chosen subset of
 * fields from another instance, turning -1 sentinels into concrete values. The companion object is
 * both the Parcelable creator and the home of the integer constants and the two orientation
 * helpers.
 */
package pl.zallatia.camera

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import pl.zallatia.camera.util.SceneStatus
import pl.zallatia.camera.util.ValidationMode

/**
 * Lint's ParcelCreator check is suppressed because the creator is provided by the companion
 * object, which is named CREATOR and implements Parcelable.Creator.
 */
@SuppressLint("ParcelCreator")
class CameraProperties private constructor() : Parcelable {
    /**
     * Android unparcels through this companion, so its name must stay CREATOR; the constants share
     * the object only for convenience.
     */
    companion object CREATOR : Parcelable.Creator<CameraProperties> {
        const val CAMERA_TYPE_SYSTEM = 1
        const val CAMERA_TYPE_CAMERA = 2

        const val PARAM_CAMERA_ID = "cameraId"
        const val PARAM_CAMERA_DIRECTION = "cameraDirection"
        const val PARAM_FLASH_SUPPORTED = "flashSupported"
        const val PARAM_FLASH_MODE = "flashMode"
        const val PARAM_HDR_MODE = "hdrMode"

        const val PARAM_SHOW_AUXILIARY_GRID = "showAuxiliaryGrid"
        const val PARAM_SHOW_SPIRIT_LEVEL = "showSpiritLevel"
        const val PARAM_SHOW_OVERLAP = "showOverlap"
        const val PARAM_OVERLAP_ALPHA = "overlapAlpha"

        const val SCENE_TYPE_MULTI_PICTURE_MODE_GLUING = 1
        const val SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING = 2

        const val SCENE_VARIANT_STICHING = 0
        const val SCENE_VARIANT_SINGLE_PHOTO = 1
        const val SCENE_VARIANT_MULTI_PHOTO = 2

        /**
         * This sentinel is checked by setupCameraProperties for photoQuality and, converted to
         * -1.0f, for overlapAlpha.
         */
        const val USE_DEFAULT = -1

        const val RESULT_IMAGE = 0
        const val RESULT_BARCODE = 1

        const val FLASH_MODE_OFF = 0
        const val FLASH_MODE_AUTO = 1
        const val FLASH_MODE_ON = 2
        const val FLASH_MODE_TORCH = 3

        const val HDR_MODE_OFF = 0
        const val HDR_MODE_ON = 1

        const val TIMER_OFF = 0
        const val TIMER_3_SEC = 3

        const val DEFAULT_OVERLAP_SIZE_PERCENT = 10
        const val DEFAULT_OVERLAP_ALPHA = 0.5f
        const val DEFAULT_OVERLAP_ALPHA_INT = 50

        const val PICTURE_ORIENTATION_VERTICAL = 1
        const val PICTURE_ORIENTATION_HORIZONTAL = 2

        const val SCENE_LAYOUT_NONE = -1

        const val SCENE_LAYOUT_LEFT_TO_RIGHT = 0
        const val SCENE_LAYOUT_RIGHT_TO_LEFT = 1
        const val SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT = 2
        const val SCENE_LAYOUT_TOP_TO_DOWN_RIGHT_TO_LEFT = 3
        const val SCENE_LAYOUT_DOWN_TO_TOP_LEFT_TO_RIGHT = 4
        const val SCENE_LAYOUT_DOWN_TO_TOP_RIGHT_TO_LEFT = 5
        const val SCENE_LAYOUT_ONE_PICTURE = 6

        const val ASPECT_RATIO_4X3 = 1
        const val ASPECT_RATIO_1X1 = 2

        const val DEFAULT_UNDEREXPOSURE_THRESHOLD_VALUE = 50
        const val DEFAULT_OVEREXPOSURE_THRESHOLD_VALUE = 205
        const val DEFAULT_SHARPNESS_THRESHOLD = 40

        const val PHOTO_MODE_SINGLE = 0
        const val PHOTO_MODE_MULTI = 1
        const val PHOTO_MODE_SCENE = 2
        const val PHOTO_MODE_BARCODE = 3
        const val PHOTO_MODE_AR = 4

        const val DEFAULT_PHOTO_SIZE = 1600
        /**
         * This has the same value, -1, as USE_DEFAULT and SCENE_LAYOUT_NONE, so code reading an
         * Int cannot tell these apart by value alone.
         */
        const val MAX_PHOTO_SIZE = -1

        const val DEFAULT_PHOTO_QUALITY = 70
        const val MAX_PHOTO_QUALITY = 100

        /**
         * Delegates to the Parcel constructor, which depends on writeToParcel having written the
         * same field sequence.
         */
        override fun createFromParcel(parcel: Parcel): CameraProperties {
            return CameraProperties(parcel)
        }

        override fun newArray(size: Int): Array<CameraProperties?> {
            return arrayOfNulls(size)
        }

        /**
         * Only multiples of 180 count as vertical: 0 and 180 give VERTICAL, while 90 and 270 give
         * HORIZONTAL. Kotlin's remainder keeps the dividend's sign, so -180 gives VERTICAL and -90
         * or 45 give HORIZONTAL.
         */
        fun getNormalizedPictureOrientation(sceneOrientation: Int): Int {
            return if (sceneOrientation % 180 == 0) PICTURE_ORIENTATION_VERTICAL
            else PICTURE_ORIENTATION_HORIZONTAL
        }

        /**
         * Maps HORIZONTAL to 90 and any other value, known or not, to 0. For both constants,
         * passing the result back into getNormalizedPictureOrientation returns the input.
         */
        fun getSceneOrientation(pictureOrientation: Int): Int {
            return if (pictureOrientation == PICTURE_ORIENTATION_HORIZONTAL) 90
            else 0
        }
    }

    /**
     * Delegating to this() runs every property initializer before this body, so the assignments
     * below override the defaults rather than being overwritten by them.
     */
    constructor(photoMode: Int) : this() {
        this.photoMode = photoMode
        // Only scene mode changes anything here; every other photo mode keeps the plain property
        // defaults.
        if (this.photoMode == PHOTO_MODE_SCENE) {
            this.showAuxiliaryGrid = true
            this.showSpiritLevel = true
            this.spiritLevelShowRemember = true
            this.showSpiritLevelButton = true
            this.showOverlap = true
            this.showOverlapBtn = true
            // Scene mode replaces the -1 threshold defaults with the 50, 205 and 40 defaults from
            // the companion object.
            this.thresholdUnderexposureOfPicture = DEFAULT_UNDEREXPOSURE_THRESHOLD_VALUE
            this.thresholdOverexposedOfPicture = DEFAULT_OVEREXPOSURE_THRESHOLD_VALUE
            this.thresholdBlurOfPicture = DEFAULT_SHARPNESS_THRESHOLD
            this.autoAcceptPhoto = 1
            this.changeSceneOrientationAvailable = false
        }
    }

    /**
     * Each read must match writeToParcel in type and position; adding or reordering a field on one
     * side only shifts every later value. widthOfVerticalTabInPercent,
     * heightOfHorizontalTabInPercent and isDarkMode are not in the stream, so they come back with
     * their defaults.
     */
    constructor(parcel: Parcel) : this() {
        // Booleans travel as single bytes, and any nonzero byte reads as true.
        loadFromPrefs = parcel.readByte() != 0.toByte()
        cameraId = parcel.readString()
        cameraDirection = parcel.readInt()

        photoMode = parcel.readInt()
        sceneAuditType = parcel.readInt()
        sceneVariant = parcel.readInt()
        sceneTypeMultiPictureMode = parcel.readInt()
        sceneLayout = parcel.readInt()
        sceneStatus = parcel.readInt()
        sceneOrientation = parcel.readInt()
        photoSize = parcel.readInt()
        photoQuality = parcel.readInt()
        aspectRatio = parcel.readInt()

        flashSupported = parcel.readByte() != 0.toByte()
        hdrSupported = parcel.readByte() != 0.toByte()
        flashMode = parcel.readInt()
        hdrMode = parcel.readInt()
        timerMode = parcel.readInt()

        showAuxiliaryGrid = parcel.readByte() != 0.toByte()
        showSpiritLevel = parcel.readByte() != 0.toByte()
        spiritLevelShowRemember = parcel.readByte() != 0.toByte()
        showSpiritLevelButton = parcel.readByte() != 0.toByte()
        showOverlap = parcel.readByte() != 0.toByte()
        showOverlapBtn = parcel.readByte() != 0.toByte()
        overlapAlpha = parcel.readFloat()
        thresholdUnderexposureOfPicture = parcel.readInt()
        thresholdOverexposedOfPicture = parcel.readInt()
        thresholdBlurOfPicture = parcel.readInt()
        // Width is read first and height second, matching the two writeInt calls for previewSize.
        previewSize = Size(parcel.readInt(), parcel.readInt())
        autoAcceptPhoto = parcel.readInt()
        canDeletePhoto = parcel.readInt()
        canCancel = parcel.readInt()
        cameraType = parcel.readInt()
        changeSceneOrientationAvailable = parcel.readByte() != 0.toByte()
        validationPhotosMode = parcel.readInt()
        maxPhotosCount = parcel.readInt()
    }

    var loadFromPrefs: Boolean = false
    var cameraId: String? = null
    var cameraDirection: Int = 1
    var photoMode: Int = PHOTO_MODE_SINGLE
    var sceneAuditType: Int = -1
    var sceneVariant: Int = SCENE_VARIANT_STICHING
    var sceneTypeMultiPictureMode: Int = SCENE_TYPE_MULTI_PICTURE_MODE_GLUING
    var sceneLayout: Int = SCENE_LAYOUT_NONE
    /**
     * The status is kept as its integer id rather than the enum itself, so it parcels as a plain
     * Int.
     */
    var sceneStatus: Int = SceneStatus.NEW.statusId
    var sceneOrientation: Int = 0
    var photoSize: Int = DEFAULT_PHOTO_SIZE
    var photoQuality: Int = DEFAULT_PHOTO_QUALITY
    var aspectRatio: Int = ASPECT_RATIO_4X3

    var flashSupported: Boolean = false
    var hdrSupported: Boolean = false
    var flashMode: Int = FLASH_MODE_OFF
    var hdrMode: Int = HDR_MODE_OFF
    var timerMode: Int = TIMER_OFF

    var showAuxiliaryGrid: Boolean = true
    var showSpiritLevel: Boolean = false
    var spiritLevelShowRemember: Boolean = true
    var showSpiritLevelButton: Boolean = false
    var showOverlap: Boolean = false
    var showOverlapBtn: Boolean = false
    var overlapAlpha: Float = DEFAULT_OVERLAP_ALPHA
    var widthOfVerticalTabInPercent: Int = DEFAULT_OVERLAP_SIZE_PERCENT
    var heightOfHorizontalTabInPercent: Int = DEFAULT_OVERLAP_SIZE_PERCENT
    /**
     * These three thresholds stay at -1 unless scene mode or setupCameraProperties assigns them.
     */
    var thresholdUnderexposureOfPicture: Int = -1
    var thresholdOverexposedOfPicture: Int = -1
    var thresholdBlurOfPicture: Int = -1
    /**
     * The preview size is 0 by 0 until assigned, and it round-trips through the parcel as two
     * Ints.
     */
    var previewSize: Size = Size(0, 0)
    var autoAcceptPhoto: Int = 0
    var canDeletePhoto: Int = 1
    var canCancel: Int = 1
    var cameraType: Int = CAMERA_TYPE_CAMERA
    var changeSceneOrientationAvailable: Boolean = false
    var validationPhotosMode: Int = ValidationMode.WARNING.modeId
    var maxPhotosCount: Int = -1
    /**
     * This flag is neither parceled nor copied by setupCameraProperties.
     */
    var isDarkMode: Boolean = false

    /**
     * Copies scene, photo-output, overlay, threshold and permission settings from camProp. It
     * leaves loadFromPrefs, cameraId, cameraDirection, photoMode, sceneLayout, sceneStatus,
     * sceneOrientation, the flash, HDR and timer fields, showAuxiliaryGrid, previewSize,
     * cameraType and isDarkMode untouched.
     */
    fun setupCameraProperties(camProp: CameraProperties) {
        this.sceneAuditType = camProp.sceneAuditType
        this.sceneVariant = camProp.sceneVariant
        this.sceneTypeMultiPictureMode = camProp.sceneTypeMultiPictureMode

        this.photoSize =
            if (camProp.photoSize == CameraProperties.MAX_PHOTO_SIZE) CameraProperties.MAX_PHOTO_SIZE
            else camProp.photoSize

        // USE_DEFAULT resolves to MAX_PHOTO_QUALITY, not DEFAULT_PHOTO_QUALITY. For example, -1
        // becomes 100, while 85 is kept as 85.
        this.photoQuality =
            if (camProp.photoQuality == CameraProperties.USE_DEFAULT) CameraProperties.MAX_PHOTO_QUALITY
            else camProp.photoQuality

        this.aspectRatio = camProp.aspectRatio
        this.showSpiritLevelButton = camProp.showSpiritLevelButton

        this.spiritLevelShowRemember = camProp.spiritLevelShowRemember
        this.showSpiritLevel = camProp.showSpiritLevel
        this.showOverlapBtn = camProp.showOverlapBtn
        this.showOverlap = camProp.showOverlap

        this.widthOfVerticalTabInPercent = camProp.widthOfVerticalTabInPercent
        this.heightOfHorizontalTabInPercent = camProp.heightOfHorizontalTabInPercent

        // The float is compared against -1.0f. An incoming -1.0f becomes 0.5f, while 0.3f is
        // copied as is.
        this.overlapAlpha =
            if (camProp.overlapAlpha == USE_DEFAULT.toFloat()) CameraProperties.DEFAULT_OVERLAP_ALPHA
            else camProp.overlapAlpha

        this.thresholdUnderexposureOfPicture = camProp.thresholdUnderexposureOfPicture
        this.thresholdOverexposedOfPicture = camProp.thresholdOverexposedOfPicture
        this.thresholdBlurOfPicture = camProp.thresholdBlurOfPicture

        this.autoAcceptPhoto = camProp.autoAcceptPhoto
        this.canDeletePhoto = camProp.canDeletePhoto
        this.canCancel = camProp.canCancel
        this.changeSceneOrientationAvailable = camProp.changeSceneOrientationAvailable
        this.validationPhotosMode = camProp.validationPhotosMode
        this.maxPhotosCount = camProp.maxPhotosCount
    }

    /**
     * The field order here defines the wire format that the Parcel constructor reads back;
     * booleans are written as 1 or 0 bytes and flags is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (loadFromPrefs) 1 else 0)
        // Parcel.writeString accepts null, and readString on the other side restores it as null.
        parcel.writeString(cameraId)
        parcel.writeInt(cameraDirection)

        parcel.writeInt(photoMode)
        parcel.writeInt(sceneAuditType)
        parcel.writeInt(sceneVariant)
        parcel.writeInt(sceneTypeMultiPictureMode)
        parcel.writeInt(sceneLayout)
        parcel.writeInt(sceneStatus)
        parcel.writeInt(sceneOrientation)
        parcel.writeInt(photoSize)
        parcel.writeInt(photoQuality)
        parcel.writeInt(aspectRatio)

        parcel.writeByte(if (flashSupported) 1 else 0)
        parcel.writeByte(if (hdrSupported) 1 else 0)
        parcel.writeInt(flashMode)
        parcel.writeInt(hdrMode)
        parcel.writeInt(timerMode)

        parcel.writeByte(if (showAuxiliaryGrid) 1 else 0)
        parcel.writeByte(if (showSpiritLevel) 1 else 0)
        parcel.writeByte(if (spiritLevelShowRemember) 1 else 0)
        parcel.writeByte(if (showSpiritLevelButton) 1 else 0)
        parcel.writeByte(if (showOverlap) 1 else 0)
        parcel.writeByte(if (showOverlapBtn) 1 else 0)
        parcel.writeFloat(overlapAlpha)
        parcel.writeInt(thresholdUnderexposureOfPicture)
        parcel.writeInt(thresholdOverexposedOfPicture)
        parcel.writeInt(thresholdBlurOfPicture)
        // Size itself is not written; its two dimensions go out as separate Ints, width before
        // height.
        parcel.writeInt(previewSize.width)
        parcel.writeInt(previewSize.height)
        parcel.writeInt(autoAcceptPhoto)
        parcel.writeInt(canDeletePhoto)
        parcel.writeInt(canCancel)
        parcel.writeInt(cameraType)
        parcel.writeByte(if (changeSceneOrientationAvailable) 1 else 0)
        parcel.writeInt(validationPhotosMode)
        parcel.writeInt(maxPhotosCount)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }
}
