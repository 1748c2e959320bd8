/*
 * Declares a serializable validator that checks one bitmap, or a pair, for stitching, returning
 * JSON and a log string.
 */
package pl.zallatia.camera.util.photoServices

import android.graphics.Bitmap

import java.io.Serializable

import org.json.JSONObject

interface IStitchingValidator : Serializable {
    @Throws(Exception::class)
    fun validateImages(bitmap1: Bitmap, bitmap2: Bitmap?, horizontal: Boolean): JSONObject

    fun getDataLog(validation: Boolean, horizontal: Boolean): String
}
