/*
 * Customises a WebView's handling of failed loads and of links meant for other apps. When a host
 * lookup or connection fails, the page is replaced by the bundled no_connection.html asset, with
 * its #try_again# placeholder filled in with the URL to retry. Load errors and SSL errors are also
 * reported to Crashlytics. mailto:, tel:, sms:, smsto:, mms: and mmsto: links are passed to other
 * apps through intents instead of being loaded in the view.
 */
package pl.braralix.mobiledirect.controls.webView;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class CustomWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback handles errors only below Android M, because newer versions deliver
        // errors through the request-based overload. On newer versions it only logs the
        // description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (view != null && (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT))
                openNoConnectionPage(view, failingUrl);
            else
                super.onReceivedError(view, errorCode, description, failingUrl);
        }

        CrashlyticsManager.logException(description);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (view != null && (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP || error.getErrorCode() == WebViewClient.ERROR_CONNECT)) {
                // For a failed request that carries a Referer header, such as a resource fetched
                // by a page, the retry target is the referring page rather than the resource
                // itself.
                String headerReferer = getRequestHeaderReferer(request);
                openNoConnectionPage(view, headerReferer == null ? request.getUrl().toString() : headerReferer);
            } else {
                super.onReceivedError(view, request, error);
            }

            if (error != null)
                CrashlyticsManager.logException((String) error.getDescription());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default handling cancels the load, so a page with a certificate error is not shown;
        // the error is only logged here.
        super.onReceivedSslError(view, handler, error);

        if (error != null)
            CrashlyticsManager.logException(error.toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SENDTO);
            // The intent data is a bare mailto: so that only email apps match. The recipient,
            // subject, CC and body travel as extras taken from the parsed link.
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null)
                i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles the link; it is left unopened.
                CrashlyticsManager.logException(e);
            }
            // Returning true stops the WebView from loading the link itself, even when no app was
            // found to handle it.
            return true;
        } else if (url.startsWith("tel:") ||
                url.startsWith("sms:") ||
                url.startsWith("smsto:") ||
                url.startsWith("mms:") ||
                url.startsWith("mmsto:")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                CrashlyticsManager.logException(e);
            }
            return true;
        } else {
            // Any other scheme, including http and https, falls through to the default decision.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private String getRequestHeaderReferer(WebResourceRequest request) {
        String referer = null;
        Map<String, String> headers = request.getRequestHeaders();
        // An empty Referer counts as absent, so the caller falls back to the request URL.
        if (headers != null && (referer = headers.get("Referer")) != null && !referer.isEmpty()) {
            return referer;
        } else {
            return null;
        }
    }

    private void openNoConnectionPage(WebView view, String tryAgainUrl) {
        // Lines are joined without newlines. If reading fails part way, whatever was read,
        // possibly nothing, is still loaded as the page.
        StringBuilder buf = new StringBuilder();
        try {
            InputStream noConnectionHtml = view.getContext().getAssets().open("no_connection.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(noConnectionHtml, StandardCharsets.UTF_8));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            CrashlyticsManager.logException(e);
        }

        String msg = buf.toString();
        // The URL is HTML-escaped so that characters such as & or quotes cannot break the markup
        // it is inserted into.
        msg = msg.replace("#try_again#", TextUtils.htmlEncode(tryAgainUrl));
        view.loadUrl("about:blank");
        // With a null base URL, the generated page is loaded as inline data rather than from any
        // site.
        view.loadDataWithBaseURL(null, msg, "text/html", "UTF-8", null);
        view.invalidate();
    }
}
