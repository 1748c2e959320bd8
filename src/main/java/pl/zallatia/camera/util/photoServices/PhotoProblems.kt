/*
 * Collects picture problems in an ordered list with a cursor for one pass through hasNext and
 * next; reset rewinds the cursor. A problem is added either directly or by looking up a
 * QualityWarning in CameraPictureProblemDefinitions and setting a value on the definition found.
 * The cursor and the list travel through a Parcel in a fixed order.
 */
package pl.zallatia.camera.util.photoServices

import android.os.Parcel
import android.os.Parcelable

import pl.zallatia.camera.util.CameraPictureProblem
import pl.zallatia.camera.util.CameraPictureProblemDefinitions

class PhotoProblems() : Parcelable {
    private val _warnings = ArrayList<CameraPictureProblem>()
    private var _index = 0

    constructor(parcel: Parcel) : this() {
        // The cursor is read before the list, matching the order in writeToParcel.
        _index = parcel.readInt()
        _warnings.addAll(parcel.readArrayList(CameraPictureProblem::class.java.classLoader) as ArrayList<CameraPictureProblem>)
    }

    fun add(qualityWarning: QualityWarning, value: Float) {
        // Warnings without a definition are skipped without error.
        CameraPictureProblemDefinitions.get(qualityWarning)?.let {
            it.value = value
            _warnings.add(it)
        }
    }

    fun add(cameraPictureProblem: CameraPictureProblem) {
        _warnings.add(cameraPictureProblem)
    }

    fun contains(qualityWarning: QualityWarning): Boolean {
        CameraPictureProblemDefinitions.get(qualityWarning)?.let {
            // Matching relies on the equality of the looked-up definition with the stored entries.
            return _warnings.contains(it)
        }
        return false
    }

    fun count(): Int {
        return _warnings.size
    }

    fun reset() {
        _index = 0
    }

    fun hasNext(): Boolean {
        return _index < _warnings.size
    }

    fun next(): CameraPictureProblem? {
        return if (_index < _warnings.size) {
            _warnings[_index++]
        } else {
            null
        }
    }

    fun isEmpty(): Boolean {
        return _warnings.isEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(_index)
        parcel.writeList(_warnings)
    }

    companion object CREATOR : Parcelable.Creator<PhotoProblems> {
        override fun createFromParcel(parcel: Parcel): PhotoProblems {
            return PhotoProblems(parcel)
        }

        override fun newArray(size: Int): Array<PhotoProblems?> {
            return arrayOfNulls(size)
        }
    }
}
