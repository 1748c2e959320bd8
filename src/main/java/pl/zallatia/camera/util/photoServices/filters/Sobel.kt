package pl.zallatia.camera.util.photoServices.filters

import android.graphics.Bitmap
import android.graphics.Color

internal class Sobel : IFilter
{
    override fun filter(bitmap: Bitmap): Bitmap
    {
        val Gx = arrayOf(floatArrayOf(-1f, 0f, 1f), floatArrayOf(-2f, 0f, 2f), floatArrayOf(-1f, 0f, 1f))
        val Gy = arrayOf(floatArrayOf(-1f, -2f, -1f), floatArrayOf(0f, 0f, 0f), floatArrayOf(1f, 2f, 1f))
        val pic_width = bitmap.width
        val pic_height = bitmap.height
        val pixels = IntArray(pic_width * pic_height)
        bitmap.getPixels(pixels, 0, pic_width, 0, 0, pic_width, pic_height)
        // Each pixel counts by its brightness, so edges in red, green and blue weigh alike.
        for (k in pixels.indices)
            pixels[k] = (Color.red(pixels[k]) + Color.green(pixels[k]) + Color.blue(pixels[k])) / 3
        // Border pixels are skipped so the 3x3 kernel stays inside the image
        for(x in 1 until pic_width - 1)
        {
            for(y in 1 until pic_height - 1)
            {
                var resultX = 0.0
                // Gx and Gy are indexed [column offset][row offset] here.
                for(i in 0..2)
                    for(j in 0..2)
                        resultX += Gx[i][j] * pixels[x + i - 1 + (y + j - 1) * pic_width]
                var resultY = 0.0
                for(i in 0..2)
                    for(j in 0..2)
                        resultY += Gy[i][j] * pixels[x + i - 1 + (y + j - 1) * pic_width]
                // Gradient magnitude, truncated to Int.
                val mag = Math.sqrt(Math.pow(resultX, 2.0) + Math.pow(resultY, 2.0)).toInt()

                // Strong edges become opaque black, everything else opaque white; border pixels
                // keep their original colour.
                bitmap.setPixel(x, y, if (mag >= MAG_END) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    companion object
    {
        // A brightness gradient of 46 or more, of at most 1442, is an edge.
        private var MAG_END = 46
    }
}
