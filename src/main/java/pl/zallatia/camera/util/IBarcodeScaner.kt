package pl.zallatia.camera.util

import android.graphics.Bitmap

/**
 * A barcode back-end: finds a code in a picture, or gives null.
 */
interface IBarcodeScaner {
    fun detect(bitmap: Bitmap): BarcodeResult?
    fun release()
}
