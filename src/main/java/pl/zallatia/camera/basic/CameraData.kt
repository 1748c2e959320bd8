/*
 * Holds a photo mode, a PhotoDataCollection and optional CameraTranslations, and carries them
 * between Android components as a Parcelable. The other ICameraData queries return constants: -1,
 * or an empty string for the directory name. In the parcel the mode int comes first, then the
 * collection, then a 0/1 flag, followed by the translations only when the flag is 1. The private
 * parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
package pl.zallatia.camera.basic

import android.os.Parcel
import android.os.Parcelable
import pl.zallatia.camera.ICameraData
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.PhotoDataCollection

class CameraData : ICameraData {
    override fun photoMode(): Int {
        return _photoMode
    }

    override val photoDataCollection: PhotoDataCollection
        get() = _photoDataCollection

    /**
     * Appends to the existing collection instead of replacing it, so after two calls the
     * collection holds the entries of both.
     */
    override fun setPhotoDataCollection(photoDataCollection: PhotoDataCollection) {
        _photoDataCollection.addAll(photoDataCollection)
    }

    override val nextPhotoId: Int
        get() = -1

    override val cameraTranslations: CameraTranslations?
        get() = _cameraTranslations

    override fun setCameraTranslations(cameraTranslations: CameraTranslations) {
        _cameraTranslations = cameraTranslations
    }

    override fun photoDirectoryName(): String {
        return ""
    }

    override fun pictureOrientation(): Int {
        return -1
    }

    override fun sceneStatus(): Int {
        return -1
    }

    override fun sceneId(): Int {
        return -1
    }

    override fun sceneLayout(): Int {
        return -1
    }

    override fun describeContents(): Int {
        return 0
    }

    private var _photoMode:Int
    private var _photoDataCollection: PhotoDataCollection = PhotoDataCollection()
    private var _cameraTranslations: CameraTranslations? = null

    constructor(photoMode:Int) {
        _photoMode = photoMode
    }
    private constructor(parcel: Parcel) {
                _photoMode = parcel.readInt()
                // The non-null assertion makes unparceling throw if the parcel carries a null
                // collection in this position.
                _photoDataCollection = parcel.readParcelable(PhotoDataCollection::class.java.classLoader)!!
                val cameraTranslationsNotEmpty = parcel.readInt()
                if(cameraTranslationsNotEmpty == 1) {
                    _cameraTranslations = parcel.readParcelable(CameraTranslations::class.java.classLoader)!!
                }
            }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(_photoMode)
        parcel.writeParcelable(_photoDataCollection, 0)
        // Translations that are non-null but empty are written with flag 0, so they come back as
        // null after unparceling.
        if((_cameraTranslations != null) && !_cameraTranslations!!.isEmpty()) {
            parcel.writeInt(1)
            parcel.writeParcelable(_cameraTranslations, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<CameraData> {
        override fun createFromParcel(parcel: Parcel): CameraData {
            return CameraData(parcel)
        }

        override fun newArray(size: Int): Array<CameraData?> {
            return arrayOfNulls(size)
        }
    }
}
