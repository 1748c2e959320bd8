/*
 * Base for every JavaScript bridge. It holds the WebView and the hosting window and supplies the
 * calls every bridge shares: zoom toggling, plus save, cancel and close, which go to the helper a
 * subclass returns from getHTHtmlHelper. It also runs script back in the page and parses numeric
 * strings leniently. Subclasses supply the bridge name and the helper.
 */
package pl.braralix.mobiledirect.html;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

import pl.braralix.mobiledirect.html.helper.HTMLHelper;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public abstract class JavaScriptToNativeBridge {

    private final IHTMLWindow _window;
    private final WebView _webView;

    public JavaScriptToNativeBridge(WebView webView, IHTMLWindow htmlWindow) {
        _webView = webView;
        _window = htmlWindow;
    }

    /**
     * blockZooming and unblockZooming differ only in the flag passed to setSupportZoom.
     */
    @JavascriptInterface
    public void blockZooming() {
        setSupportZoom(false);
    }

    @JavascriptInterface
    public void unblockZooming() {
        setSupportZoom(true);
    }

    /**
     * Save, cancel and close all go to the subclass helper, so each bridge can handle them with
     * its own helper state.
     */
    @JavascriptInterface
    public void save() {
        getHTHtmlHelper().save();
    }

    @JavascriptInterface
    public void saveAndBlock() {
        getHTHtmlHelper().saveAndBlock();
    }

    @JavascriptInterface
    public void cancel() {
        getHTHtmlHelper().cancel();
    }

    @JavascriptInterface
    public void close() {
        getHTHtmlHelper().close();
    }

    public WebView getWebView() {
        return _webView;
    }

    /**
     * Each subclass returns one lazily created helper, so repeated calls get the same object.
     */
    protected abstract HTMLHelper getHTHtmlHelper();

    /**
     * Empty scripts are skipped. Otherwise the script is posted to the WebView's thread, because
     * evaluateJavascript must run on the UI thread while bridge calls may arrive on another
     * thread. The null callback means any result is discarded.
     */
    public void runJavascriptCode(@NonNull String script) {
        if(!script.isEmpty()) {
            _webView.post(new Runnable() {
                @Override
                public void run() {
                    _webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    public abstract String getName();

    protected IHTMLWindow getWindow() {
        return _window;
    }

    /**
     * Null input gives null. A malformed value, such as "1,5", is reported and also gives null, so
     * callers must treat null as "missing or invalid".
     */
    protected BigDecimal parseBigDecimal(@Nullable String value) {
        if(value == null) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (Exception e) {
            logException("PARSE_BIGDECIMAL_ERROR", e, value);
            return null;
        }
    }

    /**
     * Null, malformed ("12a") or out-of-range ("2147483648") input all give null. The last two
     * raise NumberFormatException, which is caught and reported.
     */
    protected Integer parseInt(@Nullable String value) {
        if(value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            logException("PARSE_INT_ERROR", e, value);
            return null;
        }
    }

    /**
     * Only the exception reaches Crashlytics; the error tag and the offending value are not sent
     * on.
     */
    private void logException(String error, Exception e, String value) {
        CrashlyticsManager.logException(e);
    }

    /**
     * All three settings change together so the zoom controls and pinch zoom stay consistent; the
     * WebView takes them only on the UI thread.
     */
    private void setSupportZoom(boolean canZoom) {
        ((Activity) _window.getContext()).runOnUiThread(() -> {
            // The cast on the line above requires the window's context to be an Activity, or it
            // throws ClassCastException.
            WebSettings ws = _webView.getSettings();
            ws.setBuiltInZoomControls(canZoom);
            ws.setSupportZoom(canZoom);
            ws.setDisplayZoomControls(canZoom);
        });
    }
}
