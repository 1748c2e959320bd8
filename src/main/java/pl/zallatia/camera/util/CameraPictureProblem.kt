/*
 * Carries a picture problem's id, name and numeric value, and can travel in a Parcel. Equality and
 * hash use only the id, so two problems with the same id but different values count as equal.
 */
package pl.zallatia.camera.util

import android.os.Parcel
import android.os.Parcelable

class CameraPictureProblem(val id: Int, val name: String, var value: Float) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; changing one side alone breaks
     * unparceling.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readFloat()
    )
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeFloat(value)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean = (other is CameraPictureProblem && other.id == id)

    override fun hashCode(): Int = id

    companion object CREATOR : Parcelable.Creator<CameraPictureProblem> {
        override fun createFromParcel(parcel: Parcel): CameraPictureProblem {
            return CameraPictureProblem(parcel)
        }

        override fun newArray(size: Int): Array<CameraPictureProblem?> {
            return arrayOfNulls(size)
        }
    }

}
