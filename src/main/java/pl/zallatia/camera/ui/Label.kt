package pl.zallatia.camera.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import pl.zallatia.camera.util.FontManager

/**
 * A TextView in the camera's fonts: FontManager gives the typeface for its text style (the fonts
 * are registered by CameraActivity before its layout is inflated).
 */
class Label @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        // With no font for the style, e.g. BOLD_ITALIC or before fonts are registered, the
        // TextView keeps its own typeface.
        FontManager.instance?.getFont(typeface?.style ?: Typeface.NORMAL)?.let { typeface = it }
    }
}
