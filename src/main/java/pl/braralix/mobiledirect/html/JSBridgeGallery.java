/*
 * Exposes gallery opening to page JavaScript through a bridge named mdGalleryImpl. Every call,
 * including the inherited save, cancel and close, goes to one lazily created HTMLHelperGallery, so
 * both paths share its state.
 */
package pl.braralix.mobiledirect.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.html.helper.HTMLHelperGallery;

public class JSBridgeGallery extends JavaScriptToNativeBridge {

    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mdGalleryImpl";
    private HTMLHelperGallery _htmlHelperGallery;


    public JSBridgeGallery(WebView webView, IHTMLWindow htmlWindow) {
        super(webView, htmlWindow);
    }

    @Override
    public String getName() {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Forwards the field id and the accept string unchanged to the helper.
     */
    @JavascriptInterface
    public void openGallery(int fieldID, String accept) {
        getHTMLHelperGallery().openGallery(fieldID, accept);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper() {
        return getHTMLHelperGallery();
    }

    /**
     * Built on first use, not in the constructor. The helper is handed the window, the WebView and
     * this bridge itself.
     */
    private HTMLHelperGallery getHTMLHelperGallery() {
        if(_htmlHelperGallery == null) {
            _htmlHelperGallery = new HTMLHelperGallery(getWindow(), getWebView(), this);
        }
        return _htmlHelperGallery;
    }
}
