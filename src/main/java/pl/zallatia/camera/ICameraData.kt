package pl.zallatia.camera

import android.os.Parcelable

import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.PhotoDataCollection

/**
 * Interface for [CameraData]
 */
interface ICameraData : Parcelable {
    /**
     * Getter for camera scene layout
     * @return scene layout id
     */
    fun sceneLayout(): Int

    /**
     * Getter for camera scene status
     * @return scene status id
     */
    fun sceneStatus(): Int

    /**
     * Getter for audit scene id
     * @return scene id
     */
    fun sceneId(): Int

    /**
     * Getter for next photo id
     * @return next photo id
     */
    val nextPhotoId: Int

    /**
     * Getter for list of photos
     * @return collection of photos
     */
    val photoDataCollection: PhotoDataCollection

    /**
     * Setter for list of photos
     */
    fun setPhotoDataCollection(photoDataCollection: PhotoDataCollection)

    /**
     * Getter for photo mode
     * @return photo mode
     */
    fun photoMode(): Int

    /**
     * Getter for photo directory name.
     * @return photo directory name.
     */
    fun photoDirectoryName(): String

    /**
     * Getter for camera translations
     * @return Translations
     */
    val cameraTranslations: CameraTranslations?

    /**
     * Setter for camera translations
     */
    fun setCameraTranslations(cameraTranslations: CameraTranslations)

    /**
     * Getter for picture orientation.
     * @return picture orientation
     */
    fun pictureOrientation(): Int
}
