/*
 * Finds the MIME type of a file served at a URL by sending a HEAD request on a background thread
 * and reading the extension from the Content-Disposition filename. The listener receives the type
 * on the main thread, or null when the header is absent, the extension is unknown or the request
 * fails.
 */
package pl.braralix.mobiledirect.services;

import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URL;

import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class ServedFileType extends AsyncTask<String, Void, String> {
    String _url;
    IOnServedFileTypeGotListener _listener;

    public ServedFileType(@NonNull String url, @NonNull IOnServedFileTypeGotListener onGot) {
        this._listener = onGot;
        this._url = url;
    }

    /**
     * The execute arguments are ignored, and the URL comes from the constructor.
     */
    @Override
    protected String doInBackground(String... strings) {
        try {
            URL url = new URL(_url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            CookieManager cookieManager = CookieManager.getInstance();
            // Sends the WebView's cookies for that URL with the request.
            String cookie = cookieManager.getCookie(_url);

            con.setRequestProperty("Cookie", cookie);
            con.setRequestMethod("HEAD");
            // Redirects are not followed, so the headers come from the first reply.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();

            String disposition = con.getHeaderField("Content-Disposition");

            if (disposition != null && !disposition.isEmpty()) {
                // Takes the text after "filename=" up to the next ";"; a header without it throws,
                // which is caught below and yields null.
                String filename = disposition.split("filename=")[1].split(";")[0];

                // For example, attachment; filename="report.pdf"; size=1 splits to "report.pdf"
                // with quotes, which are stripped here to report.pdf; the extension pdf is then
                // looked up.
                filename = filename.replace("filename=", "")
                        .replace("\"", "")
                        .trim();

                // The extension follows the last dot, whatever else the name holds, e.g. spaces.
                String fileExtension = filename.contains(".") ? filename.substring(filename.lastIndexOf(".") + 1) : "";
                MimeTypeMap myMime = MimeTypeMap.getSingleton();

                return myMime.getMimeTypeFromExtension(fileExtension);
            }
        } catch (Exception ex) {
            CrashlyticsManager.logException(ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Runs on the main thread, and s may be null.
        _listener.got(s);
    }
}
