/*
 * Holds a map from numeric message ids to translated strings and can travel in a Parcel. Callers
 * fill it with setMessage or addAll and read it with getMessage, which returns null for ids that
 * were never set. The companion both defines the message id constants and serves as the Parcelable
 * creator, which rebuilds the map through the Parcel constructor.
 */
package pl.zallatia.camera.util

import android.os.Parcel
import android.os.Parcelable

class CameraTranslations() : Parcelable {

    /**
     * Keys are the id constants below; calling setMessage twice for one id keeps only the last
     * string.
     */
    private val _translations = HashMap<Int, String>()


    companion object CREATOR : Parcelable.Creator<CameraTranslations> {

        // Ids are grouped by use rather than sorted, for example RETAKE_PHOTO_NUMBER is 46 among
        // dialog ids in the 20s, so check every value before adding one, because two constants
        // sharing a number would share one translation.
        const val FINISH                                        =       0
        const val ACCEPT                                        =       1
        const val ACCEPT_ANYWAY                                 =       2
        const val RETAKE                                        =       3
        const val REQUIRED_CONDITIONS                           =       4
        const val REASONS                                       =       5
        const val PHOTO_ANALYZE_IN_PROGRESS                     =       6

        const val OVEREXPOSED                                   =       7
        const val LOW_LIGHT                                     =       8
        const val BLURRY                                        =       9
        const val ORIENTATION_CHANGE_FORBIDDEN                  =       10


        const val SCENE_CHOOSE_SCEENE_LAYOUT = 11
        const val SCENE_OR = 12
        const val SCENE_FINISH = 13

        const val FINISH_DIALOG_TITLE = 18
        const val FINISH_DIALOG_FINISH_AND_BLOCK = 19
        const val FINISH_DIALOG_COMPLETE_LATER = 20
        const val FINISH_DIALOG_QUIT_AND_REJECT_AUDIT = 21
        const val FINISH_DIALOG_FINISH_AND_SHOW_OUTCOME = 42
        const val REJECTED_MESSAGE = 43
        const val RETAKE_PHOTO_NUMBER = 46
        const val FINISH_DIALOG_CANCEL = 22
        const val YES = 23
        const val NO = 24
        const val CANCEL_DIALOG_TITLE = 25
        const val CANCEL_DIALOG_MESSAGE = 26
        const val INCORRECT_EXPOSITION = 27
        const val STITCHING_ERROR = 28
        const val LOCATION_PERMISSION_GRANTED = 29
        const val LOCATION_PERMISSION_DENIED = 30
        const val PLANE_DISCOVERY_INSTRUCTION = 31
        const val CAMERA_PERMISSION_DENIED = 32
        const val STORAGE_PERMISSION_DENIED = 33
        const val PHOTO_NOT_AVAILABLE = 34
        const val CANCEL = 35
        const val SAVE = 36
        const val CLOSE = 37
        const val PROCESSING_PICTURES = 38
        const val SWITCH_TO_HORIZONTAL = 39
        const val SWITCH_TO_VERTICAL = 40
        const val BACK = 41
        const val MAX_NUMBER_OF_PHOTOS_REACHED = 44
        const val OK = 45

        override fun createFromParcel(parcel: Parcel): CameraTranslations {
            return CameraTranslations(parcel)
        }

        override fun newArray(size: Int): Array<CameraTranslations?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this() {
        // The map read back is cast unchecked to HashMap<Int, String> and holds whatever writeMap
        // wrote.
        _translations.putAll(parcel.readHashMap(CameraTranslations::class.java.classLoader) as HashMap<Int, String>)

    }

    fun setMessage(messageId:Int, translation: String){
        _translations[messageId] = translation
    }

    fun getMessage(messageId:Int): String?{
        return _translations[messageId]
    }
    
    fun clear(){
        _translations.clear()
    }

    fun addAll(cameraTranslations: CameraTranslations) {
        // Entries from the other object overwrite ones here with the same id: if both have YES,
        // the argument's text wins.
        _translations.putAll(cameraTranslations._translations)
    }

    fun isEmpty() = _translations.isEmpty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeMap writes the whole map, and the Parcel constructor reads it back in one
        // readHashMap call.
        parcel.writeMap(_translations)
    }

    override fun describeContents(): Int {
        return 0
    }

}
