/*
 * Shared contract for the photo filters: bitmap in, filtered bitmap out.
 */
package pl.zallatia.camera.util.photoServices.filters

import android.graphics.Bitmap

interface IFilter
{
    fun filter(bitmap: Bitmap): Bitmap
}
