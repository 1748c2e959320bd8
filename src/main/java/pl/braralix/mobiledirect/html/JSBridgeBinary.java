/*
 * Exposes binary-field retrieval to page JavaScript through a bridge named mdBinaryImpl. Every
 * call, including the inherited save, cancel and close, goes to one lazily created
 * HTMLHelperBinary, so both paths share its state.
 */
package pl.braralix.mobiledirect.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.html.helper.HTMLHelperBinary;

public class JSBridgeBinary extends JavaScriptToNativeBridge {

    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mdBinaryImpl";
    private HTMLHelperBinary _htmlHelperBinary;


    public JSBridgeBinary(WebView webView, IHTMLWindow htmlWindow) {
        super(webView, htmlWindow);
    }

    @Override
    public String getName() {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * Passes the field id and both strings through unchanged; the helper does all the work.
     */
    @JavascriptInterface
    public void getBinaryValue(int fieldID, String translation, String accept) {
        getHTMLHelperBinary().getBinaryValue(fieldID, translation, accept);
    }

    @Override
    protected HTMLHelper getHTHtmlHelper() {
        return getHTMLHelperBinary();
    }

    /**
     * Built on first use, not in the constructor. The helper is handed the window, the WebView and
     * this bridge itself.
     */
    private HTMLHelperBinary getHTMLHelperBinary() {
        if(_htmlHelperBinary == null) {
            _htmlHelperBinary = new HTMLHelperBinary(getWindow(), getWebView(), this);
        }
        return _htmlHelperBinary;
    }
}
