/*
 * Static helpers that hand files linked from a WebView to the system DownloadManager and later
 * open a finished file or the system downloads list. A download is saved to the shared Downloads
 * folder and carries the WebView's cookies and an optional user agent. No state is shared between
 * calls. Each call works only from its arguments and from system services.
 */
package pl.braralix.mobiledirect.services.webView;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class DownloadService {

    /**
     * Same as the six-argument overload with a null filename, so the name is guessed from the URL,
     * content disposition and MIME type.
     */
    public static void downloadFile(@NonNull final Activity context,
                                    String url,
                                    @Nullable String userAgent,
                                    @Nullable String contentDisposition,
                                    String mimeType) {
        downloadFile(context, url, userAgent, contentDisposition, mimeType, null);
    }

    public static void downloadFile(@NonNull final Activity context,
                                    String url,
                                    @Nullable String userAgent,
                                    @Nullable String contentDisposition,
                                    String mimeType,
                                    String filename) {
        try {
            // When the permission check returns false, the method returns before anything is
            // queued and no toast is shown.
            if (!PermissionManager.getInstance().checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }

            if (filename == null) {
                // guessFileName prefers the name in the Content-Disposition header, then the last
                // segment of the URL path, and uses the MIME type for the extension. For a URL
                // ending in /files/report.pdf with no header it gives report.pdf.
                filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            }

            // The system download service fetches the file with its own connection. The WebView's
            // cookies for this URL and its user agent are therefore copied onto the request so it
            // is made like the page's own requests.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            //Cookies if needed
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));

            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }

            request.setDescription(context.getResources().getText(R.string.downloading));
            // The title is what the user sees in the download notification.
            request.setTitle(filename);
            request.allowScanningByMediaScanner();
            // The notification stays during the download and remains after completion, so the
            // finished file can be reached from it.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is written to the shared Downloads directory under the name derived above.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // If the service is unavailable nothing is queued, but the start toast below is still
            // shown.
            if (dm != null) {
                dm.enqueue(request);
            }

            Toast toast = Toast.makeText(context.getApplicationContext(), context.getResources().getText(R.string.download_start), Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            // Any failure, such as a URL scheme the Request constructor rejects, is only logged;
            // the caller gets no signal.
            CrashlyticsManager.logException(e);
        }
    }

    /**
     * Returns the MIME type registered for the URL's extension, or null. A URL ending in
     * report.pdf gives extension pdf and then application/pdf. A URL with no extension gives no
     * type.
     */
    public static String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return type;
    }

    public static void openDownloadedAttachment(final Context context, @NonNull Uri attachmentUri, final String attachmentType) {
        if (attachmentUri != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                // The authority must match a FileProvider the app declares as its package name
                // plus .provider, and the file must lie in a path that provider shares.
                attachmentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setData(attachmentUri);
            // Lets the chosen viewer read the content URI without holding a storage permission
            // itself.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // A chooser with no title lets the user pick the viewer. When no app can handle
                // the URI, a message is shown and the error is logged.
                context.startActivity(Intent.createChooser(openAttachmentIntent, null));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.unable_to_open_file), Toast.LENGTH_LONG).show();
                CrashlyticsManager.logException(e);
            }
        }
    }

    /**
     * Opens the system screen that lists downloads, using the DownloadManager view action.
     */
    public static void showDownloadView(@NonNull final Activity context) {
        final Intent mIntent = new Intent();
        mIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        context.startActivity(mIntent);
    }
}
