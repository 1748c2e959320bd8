/*
 * Lazily created singleton that holds the app's regular, bold and italic typefaces. initialize
 * must run before the getters, which return null until then. The fonts are static, so every caller
 * sees the latest initialize call.
 */
package pl.braralix.mobiledirect.services;

import android.graphics.Typeface;

public class FontManager {
    private static Typeface _font;
    private static Typeface _fontBold;
    private static Typeface _fontItalic;
    private volatile static FontManager _instance = null;

    private FontManager(){}

    public static FontManager getInstance(){
        // Double-checked locking, which relies on the volatile field so that other threads see a
        // fully built instance.
        if(_instance == null){
            synchronized (FontManager.class){
                if(_instance == null){
                    _instance = new FontManager();
                }
            }
        }

        return _instance;
    }

    public Typeface getBoldFont() {
        return _fontBold;
    }

    public Typeface getFont() {
        return _font;
    }

    public Typeface getItalicFont() {
        return _fontItalic;
    }

    public void initialize(Typeface regular, Typeface bold, Typeface italic){
        _font = regular;
        _fontBold = bold;
        _fontItalic = italic;
    }

    /**
     * Maps Typeface style constants to the stored fonts. BOLD_ITALIC and any other value return
     * null.
     */
    Typeface getFont(int style){
        switch (style) {
            case Typeface.NORMAL:
                return this.getFont();
            case Typeface.BOLD:
                return this.getBoldFont();
            case Typeface.ITALIC:
                return this.getItalicFont();

            default:
                return null;
        }
    }
}
