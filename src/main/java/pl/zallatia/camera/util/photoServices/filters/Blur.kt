/*
 * Blurs a bitmap with the RenderScript blur intrinsic at a fixed radius of 20, writing the result
 * back into the given bitmap and returning that same object.
 */
package pl.zallatia.camera.util.photoServices.filters

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

internal class Blur(private val _context: Context) : IFilter
{
    override fun filter(bitmap: Bitmap): Bitmap
    {
        return blurBitmap(bitmap, RADIUS.toFloat())
    }

    private fun blurBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        val rs = RenderScript.create(_context)
        val input = Allocation.createFromBitmap(rs, bitmap)
        val output = Allocation.createTyped(rs, input.type)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setRadius(radius)
        script.setInput(input)
        script.forEach(output)
        // Overwrites the caller's pixels instead of making a new bitmap.
        output.copyTo(bitmap)
        // Everything, including the RenderScript context, is created and destroyed on every call.
        input.destroy()
        output.destroy()
        script.destroy()
        rs.destroy()
        return bitmap
    }

    companion object
    {
        // ScriptIntrinsicBlur accepts radii above 0 up to 25.
        private var RADIUS = 20
    }
}
