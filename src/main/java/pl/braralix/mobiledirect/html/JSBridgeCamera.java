/*
 * Exposes camera opening to page JavaScript through a bridge named mdCameraImpl. Every call,
 * including the inherited save, cancel and close, goes to one lazily created HTMLHelperCamera, so
 * both paths share its state.
 */
package pl.braralix.mobiledirect.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.html.helper.HTMLHelperCamera;

public class JSBridgeCamera extends JavaScriptToNativeBridge {

    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mdCameraImpl";
    private HTMLHelperCamera _htmlHelperCamera;


    public JSBridgeCamera(WebView webView, IHTMLWindow htmlWindow) {
        super(webView, htmlWindow);
    }

    @Override
    public String getName() {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Forwards the field id, translation and accept strings unchanged to the helper.
     */
    @JavascriptInterface
    public void openCamera(int fieldID, String translation, String accept) {
        getHTMLHelperCamera().openCamera(fieldID, translation, accept);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper() {
        return getHTMLHelperCamera();
    }

    /**
     * Built on first use, not in the constructor. The helper is handed the window, the WebView and
     * this bridge itself.
     */
    private HTMLHelperCamera getHTMLHelperCamera() {
        if(_htmlHelperCamera == null) {
            _htmlHelperCamera = new HTMLHelperCamera(getWindow(), getWebView(), this);
        }
        return _htmlHelperCamera;
    }
}
