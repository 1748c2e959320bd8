/*
 * Keeps up to four typefaces in companion fields shared across the process, set through init on
 * the single lazily built instance and read back by style through getFont. Until init runs every
 * field is null, so getFont returns null.
 */
package pl.zallatia.camera.util

import android.graphics.Typeface

internal class FontManager private constructor()
{
    fun getFont(style: Int): Typeface?
    {
        // Only NORMAL, ITALIC and BOLD map to a font; any other style, such as BOLD_ITALIC, gives
        // null, and semi-bold is reachable only through semiBoldFont.
        when (style)
        {
            Typeface.NORMAL -> return regularFont
            Typeface.ITALIC -> return italicFont
            Typeface.BOLD -> return boldFont
        }
        return null
    }

    fun init(regular: Typeface?, semiBold: Typeface?, bold: Typeface?, italic: Typeface?)
    {
        FontManager.regularFont = regular
        FontManager.boldFont = bold
        FontManager.italicFont = italic
        FontManager.semiBoldFont = semiBold
    }

    companion object
    {
        @Volatile
        private var _instance: FontManager? = null
        var regularFont: Typeface? = null
            private set
        var semiBoldFont: Typeface? = null
            private set
        var boldFont: Typeface? = null
            private set
        var italicFont: Typeface? = null
            private set

        val instance: FontManager?
            get()
            {
                // The locked recheck keeps two threads from both constructing an instance.
                if (_instance == null)
                    synchronized(FontManager::class.java) {
                        if (_instance == null)
                            _instance = FontManager()
                    }
                return _instance
            }
    }
}
