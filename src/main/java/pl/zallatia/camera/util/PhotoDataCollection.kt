/*
 * Keeps an ordered list of PhotoData and parcels it as a single list. When a photo is inserted
 * before the end, or any photo is deleted, the photos after that point have their index set to
 * their new position. Appending and addAll leave index values untouched.
 */
package pl.zallatia.camera.util

import android.os.Parcel
import android.os.Parcelable

class PhotoDataCollection() : Parcelable {
    private val _photos: ArrayList<PhotoData> = arrayListOf()

    constructor(parcel: Parcel) : this() {
        @Suppress("UNCHECKED_CAST") val list = parcel.readArrayList(
                PhotoData::class.java.classLoader) as ArrayList<PhotoData>
        _photos.addAll(list)
    }

    fun size() = _photos.size

    /**
     * A position at or past the end appends without renumbering. For example, add(5, p) on a
     * three-photo list puts p at position 3 and leaves p.index as it was.
     */
    fun add(index: Int, photoData: PhotoData) {
        if (index < _photos.size) {
            _photos.add(index, photoData)
            renumberFrom(index + 1)
        } else {
            _photos.add(photoData)
        }
    }

    fun addAll(photoDataCollection: PhotoDataCollection) {
        _photos.addAll(photoDataCollection._photos)
    }

    /**
     * Returns null for any position outside 0 until size instead of throwing.
     */
    operator fun get(index: Int): PhotoData? {
        if (index in 0 until _photos.size) {
            return _photos[index]
        }
        return null
    }

    fun delete(index: Int) {
        _photos.removeAt(index)
        renumberFrom(index)
    }

    // A photo's index is its place in the list, so the photos after an insert or a delete move on.
    private fun renumberFrom(start: Int) {
        for (i in start until _photos.size) _photos[i].index = i
    }

    fun clear() {
        _photos.clear()
    }

    /**
     * A new list, so callers can add to it or remove from it without touching this collection. The
     * PhotoData objects inside are still the shared ones.
     */
    fun getPhotos() = ArrayList(_photos)

    operator fun iterator(): Iterator<PhotoData> = _photos.iterator()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(_photos)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoDataCollection> {
        override fun createFromParcel(parcel: Parcel): PhotoDataCollection {
            return PhotoDataCollection(parcel)
        }

        override fun newArray(size: Int): Array<PhotoDataCollection?> {
            return arrayOfNulls(size)
        }
    }
}
