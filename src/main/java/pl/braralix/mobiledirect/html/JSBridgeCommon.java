/*
 * Exposes general device features to page JavaScript through a bridge named mdCommonImpl: opening
 * binaries and external URLs, the device token, barcode scanning and the current location. Each
 * call, including the inherited save, cancel and close, goes to one lazily created
 * HTMLHelperCommon. Location lookup is the one call that catches its own error.
 */
package pl.braralix.mobiledirect.html;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.html.helper.HTMLHelperCommon;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class JSBridgeCommon extends JavaScriptToNativeBridge {

    private static final String JAVA_SCRIPT_BRIDGE_NAME = "mdCommonImpl";
    private HTMLHelperCommon _htmlHelperCommon;


    public JSBridgeCommon(WebView webView, IHTMLWindow htmlWindow) {
        super(webView, htmlWindow);
    }

    @Override
    public String getName() {
        return JAVA_SCRIPT_BRIDGE_NAME;
    }

    @JavascriptInterface
    public void openBinary(String url) {
        getHTMLHelperCommon().openBinary(url);
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        getHTMLHelperCommon().openExternalUrl(url);
    }

    /**
     * The field id tells the helper which page field the result belongs to; the same holds for the
     * scanner and location calls.
     */
    @JavascriptInterface
    public void getDeviceToken(int fieldID) {
        getHTMLHelperCommon().getDeviceToken(fieldID);
    }

    @JavascriptInterface
    public void openBarcodeScanner(int fieldID) {
        getHTMLHelperCommon().openBarcodeScanner(fieldID);
    }

    @JavascriptInterface
    public void getCurrentLocation(int fieldID, String translation) {
        // A JSONException is reported to Crashlytics and swallowed, so the JavaScript call returns
        // normally and the page gets no error for it.
        try {
            getHTMLHelperCommon().getCurrentLocation(fieldID, translation);
        } catch (JSONException e) {
            CrashlyticsManager.logException(e);
        }
    }

    @Override
    protected HTMLHelper getHTHtmlHelper() {
        return getHTMLHelperCommon();
    }

    /**
     * Built on first use, not in the constructor. The helper is handed the window, the WebView and
     * this bridge itself.
     */
    private HTMLHelperCommon getHTMLHelperCommon() {
        if(_htmlHelperCommon == null) {
            _htmlHelperCommon = new HTMLHelperCommon(getWindow(), getWebView(), this);
        }
        return _htmlHelperCommon;
    }
}
