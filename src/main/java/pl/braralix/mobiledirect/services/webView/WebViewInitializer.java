/*
 * Configures a WebView for the app's web pages: JavaScript and DOM storage, file and content
 * access, an app cache, third-party cookies, hardware layering and a tagged user agent. The
 * settings apply to loads made after init, so init belongs before the first page is loaded.
 */
package pl.braralix.mobiledirect.services.webView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

public class WebViewInitializer {
    public static void init(@NonNull final Context context, @NonNull final WebView webView) {
        // Passing true also deletes cached files on disk, so each init starts with an empty cache.
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setDefaultZoom(webView);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        settings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);

        // When online, normal HTTP cache rules apply. With no connected network at init time,
        // cached copies are used even when expired and the network is tried only for missing ones.
        // This choice is not re-checked if connectivity changes later.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (!isNetworkAvailable(context)) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Appends a marker to the stock user agent so servers can tell requests from this WebView.
        // A stock string S becomes S followed by a space and WebViewMD.
        settings.setUserAgentString(new StringBuilder(settings.getUserAgentString()).append(" WebViewMD").toString());
    }

    /**
     * True only when a connectivity service exists and reports an active network that is
     * connected; no active network gives false.
     */
    private static boolean isNetworkAvailable(@NonNull final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null
                ? connectivityManager.getActiveNetworkInfo()
                : null;

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void setDefaultZoom(@NonNull WebView webView)
    {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
    }
}
