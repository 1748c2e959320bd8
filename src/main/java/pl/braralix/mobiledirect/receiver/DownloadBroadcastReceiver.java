/*
 * Reacts to the system DownloadManager's completion broadcast by querying that download's row. A
 * successful download with a usable file URI is announced with a toast and handed to
 * DownloadService.openDownloadedAttachment with its MIME type. Any other outcome shows a generic
 * error toast and logs the status and reason names to Crashlytics.
 */
package pl.braralix.mobiledirect.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;
import pl.braralix.mobiledirect.services.webView.DownloadService;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored, and a missing download id extra falls back to -1.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query q = new DownloadManager.Query();

            q.setFilterById(downloadId);

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // If getSystemService returns null, no query is made and nothing is shown.
            if (manager != null) {
                Cursor cursor = manager.query(q);

                // An empty cursor skips both toasts, but the cursor is still closed below.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Uri fileUri = null;

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        // ...FileUri for devices up to Android 7.1
                        String localUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // Uri.decode turns percent escapes such as %20 in the stored local URI
                        // back into characters before parsing.
                        if (localUriString != null) {
                            fileUri = Uri.parse(Uri.decode(localUriString));
                        }
                    }  else {
                        // ...FileUri for newer devices
                        fileUri = manager.getUriForDownloadedFile(downloadId);
                    }

                    // A successful status with a null URI still takes the error branch, and
                    // status_str stays null there because no status test below matches.
                    if ((status == DownloadManager.STATUS_SUCCESSFUL) && (fileUri != null)) {
                        Toast.makeText(context, context.getResources().getText(R.string.download_end), Toast.LENGTH_LONG).show();

                        String mimetype = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                        DownloadService.openDownloadedAttachment(context, fileUri, mimetype);
                    } else {
                        // Both strings start null and stay null for statuses or reasons the
                        // switches below do not list. StringBuilder appends them as the text null,
                        // giving for example "STATUS_RUNNING, null".
                        String error = null, status_str = null;

                        // COLUMN_REASON holds an ERROR_ code for failed downloads and a PAUSED_
                        // code for paused ones, which is why each of those statuses has its own
                        // switch.
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                        if (status == DownloadManager.STATUS_FAILED) {
                            status_str = "STATUS_FAILED";

                            switch (reason) {
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    error = "ERROR_CANNOT_RESUME";
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    error = "ERROR_DEVICE_NOT_FOUND";
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    error = "ERROR_FILE_ALREADY_EXISTS";
                                    break;
                                case DownloadManager.ERROR_FILE_ERROR:
                                    error = "ERROR_FILE_ERROR";
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    error = "ERROR_HTTP_DATA_ERROR";
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    error = "ERROR_INSUFFICIENT_SPACE";
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    error = "ERROR_TOO_MANY_REDIRECTS";
                                    break;
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    error = "ERROR_UNHANDLED_HTTP_CODE";
                                    break;
                                case DownloadManager.ERROR_UNKNOWN:
                                    error = "ERROR_UNKNOWN";
                                    break;
                            }
                        } else if (status == DownloadManager.STATUS_RUNNING) {
                            status_str = "STATUS_RUNNING";
                        } else if (status == DownloadManager.STATUS_PAUSED) {
                            status_str = "STATUS_PAUSED";

                            switch (reason) {
                                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                    error = "PAUSED_QUEUED_FOR_WIFI";
                                    break;
                                case DownloadManager.PAUSED_UNKNOWN:
                                    error = "PAUSED_UNKNOWN";
                                    break;
                                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    error = "PAUSED_WAITING_FOR_NETWORK";
                                    break;
                                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                    error = "PAUSED_WAITING_TO_RETRY";
                                    break;
                            }
                        } else if (status == DownloadManager.STATUS_PENDING) {
                            status_str = "STATUS_PENDING";
                        }

                        // msg holds only the localized error text for the user. sb copies it and
                        // adds a line with status and reason for the log, for example the error
                        // text followed by "STATUS_FAILED, ERROR_INSUFFICIENT_SPACE".
                        StringBuilder msg = new StringBuilder(context.getResources().getText(R.string.download_error));

                        StringBuilder sb = new StringBuilder(msg);

                        sb.append("\n");
                        sb.append(status_str);
                        sb.append(", ");
                        sb.append(error);

                        CrashlyticsManager.logException(sb.toString());

                        // The toast shows msg, so the status and reason names reach only the
                        // Crashlytics log.
                        Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                // Reached on every path that obtained a cursor, including the empty one.
                cursor.close();
            }
        }
    }
}
