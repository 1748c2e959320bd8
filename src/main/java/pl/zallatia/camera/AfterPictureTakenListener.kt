/*
 * Callback contract for receiving a captured bitmap or an error code with message.
 */
package pl.zallatia.camera

import android.graphics.Bitmap

interface AfterPictureTakenListener {
    fun afterPictureTaken(photo: Bitmap?)
    fun afterError(error: Int, errorMessage: String)
}
