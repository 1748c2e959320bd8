/*
 * Holds one photo's record and carries it across Parcel boundaries. writeToParcel writes the
 * fields in a fixed order, the private constructor reads them back in that order, and CREATOR then
 * reads the trailing diagnosticData. thumbnail and currentSession are never written, so a restored
 * copy has a null thumbnail and currentSession false.
 */
package pl.zallatia.camera.util

import android.graphics.drawable.BitmapDrawable
import android.os.Parcel
import android.os.Parcelable

import pl.zallatia.camera.util.photoServices.PhotoProblems

class PhotoData(var id: Int, var index: Int, var path: String, var thumbnailPath: String?, var size: Int, var statusId: Int, var progress: Int, var problems: PhotoProblems, var thumbnail: BitmapDrawable?) : Parcelable {
    var currentSession : Boolean = false
    var diagnosticData : String? = null

    /**
     * Each read must match writeToParcel in type and position. The last argument fills the
     * thumbnail with null because no bitmap travels in the parcel.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readParcelable<PhotoProblems>(PhotoProblems::class.java.classLoader)!!,
            null) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(index)
        parcel.writeString(path)
        parcel.writeString(thumbnailPath)
        parcel.writeInt(size)
        parcel.writeInt(statusId)
        parcel.writeInt(progress)
        parcel.writeParcelable(problems, 0)
        parcel.writeString(diagnosticData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            val result = PhotoData(parcel)
            // diagnosticData is written after problems, so it can only be read once the
            // constructor has consumed every earlier field.
            result.diagnosticData = parcel.readString()
            return result
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
