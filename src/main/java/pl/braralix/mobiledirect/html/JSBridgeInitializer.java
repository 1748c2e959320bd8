/*
 * Exposes page start-up to JavaScript through a bridge named androidWebViewJavaScriptInterface.
 * Its init call returns the string built by one lazily created HTMLInitializer. That same object
 * also serves the inherited save, cancel and close calls.
 */
package pl.braralix.mobiledirect.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.html.helper.HTMLInitializer;

public class JSBridgeInitializer extends JavaScriptToNativeBridge {

    private static final String JAVA_SCRIPT_BRIDGE_NAME = "androidWebViewJavaScriptInterface";
    private HTMLInitializer _htmlInitializer;


    public JSBridgeInitializer(WebView webView, IHTMLWindow htmlWindow) {
        super(webView, htmlWindow);
    }

    @Override
    public String getName() {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    /**
     * The only bridge call here that returns a value to the page.
     */
    @JavascriptInterface
    public String init() {
        return getHTMLInitializer().init();
    }

    @Override
    protected HTMLHelper getHTHtmlHelper() {
        return getHTMLInitializer();
    }

    /**
     * Built on first use. The initializer is handed the window, the WebView and this bridge
     * itself.
     */
    private HTMLInitializer getHTMLInitializer() {
        if(_htmlInitializer == null) {
            _htmlInitializer = new HTMLInitializer(getWindow(), getWebView(), this);
        }
        return _htmlInitializer;
    }
}
