/*
 * Handles script calls for location, the push token, barcode scanning and opening remote files or
 * URLs. Each answer goes back through returnFunctionResult with the script's callId. The location
 * and barcode calls answer later, through listeners registered before the work starts. openBinary
 * takes a MIME type from the URL path and then either downloads the file or passes the URL to the
 * window.
 */
package pl.braralix.mobiledirect.html.helper;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.zallatia.camera.util.Constants;
import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.services.firebase.FirebaseMessagingManager;
import pl.braralix.mobiledirect.services.webView.DownloadService;
import pl.braralix.mobiledirect.ui.CallbackRequestCode;
import pl.braralix.mobiledirect.ui.IActivity;
import pl.braralix.mobiledirect.ui.OnActivityResult;
import pl.braralix.mobiledirect.ui.OnLocationChanged;
import pl.braralix.mobiledirect.ui.UserLocationManager;

@SuppressWarnings("unused")
public class HTMLHelperCommon extends HTMLHelper {
    //region private fields
    private final Pattern _polishRegExPattern;
    //endregion

    public HTMLHelperCommon(@NonNull IHTMLWindow window, @NonNull WebView webView, @NonNull JavaScriptToNativeBridge androidBridge) {
        super(window, webView, androidBridge);

        // Matches the letter Ł or ł; openBinary uses it on Android M and older to open such file
        // names externally instead of downloading them.
        _polishRegExPattern = Pattern.compile("[Łł]");
    }

    public void getCurrentLocation(final int callId, String settingsJSON) throws JSONException {
        JSONObject settings = null;
        // Settings are applied to a shared singleton, so a key missing here keeps whatever value
        // an earlier call set.
        if (settingsJSON == null || Objects.equals(settingsJSON, "null"))
            settings = new JSONObject();
        else
            settings = new JSONObject(settingsJSON);

        final UserLocationManager locationManager = UserLocationManager.getInstance();

        if (settings.has("maxRatio"))
            locationManager.setMinimalAccuracyValue(settings.getInt("maxRatio"));

        if (settings.has("timeout"))
            locationManager.setTimeoutValue(settings.getInt("timeout"));

        // A success answers with NO_ERROR. When no location is available, the call answers with
        // the manager's error code and aborts every pending request.
        locationManager.addOnLocationChanged(new OnLocationChanged() {
            @Override
            public void locationChanged(Location location) {
                prepareLocationAnswer(callId, location, LocationErrorCode.NO_ERROR);
            }

            @Override
            public void noLocationAvailable() {
                prepareLocationAnswer(callId, null, locationManager.getLocationError());
                locationManager.abortAll();
            }
        });
        // The lookup starts only after the listener is added, so the first result is not missed.
        locationManager.getLocation();
    }

    public void getDeviceToken(final int callId) {
        String token;

        try {
            token = FirebaseMessagingManager.getInstance().getToken();
        }
        catch (Exception e) {
            e.printStackTrace();
            token = null;
        }

        // Both a null token and a thrown exception reach the script as an empty string.
        returnFunctionResult(callId, token == null ? "" : token, null);
    }

    public void openBarcodeScanner(final int callId) {
        IActivity activity = (IActivity) _window.getContext();

        // The result callback is set before the scanner is shown.
        activity.setOnActivityResult(new OnActivityResult() {
            @Override
            public void closed(int requestCode, int resultCode, Intent data) {
                // Only the scanner's request code with a found code answers the script; a
                // cancelled scan sends nothing back.
                if (requestCode == CallbackRequestCode.BARCODE_ACTIVITY_ID && resultCode == Constants.RESULT_CODE_FOUND) {
                    Bundle dataResult = data.getExtras();

                    if (dataResult != null) {
                        String barcode = dataResult.getString("BarcodeId");

                        // A missing BarcodeId is returned as an empty string.
                        barcode = barcode == null ? "" : barcode;

                        returnFunctionResult(callId, barcode,null);
                    }
                }
            }
        });

        activity.showBarcodeScanner();
    }

    public void openBinary(@Nullable final String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty())
            return;

        String name = null;
        String extension = null;
        String mimeType = null;

        // the extension is taken from the path segment preceding the file name
        int index = fileUrl.lastIndexOf("/");
        if (index >= 0) {
            name = fileUrl.substring(index + 1);
            String subUrl = fileUrl.substring(0, index);
            index = subUrl.lastIndexOf("/");
            if (index >= 0) {
                extension = subUrl.substring(index + 1);
                if (!extension.isEmpty()) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
        }

        if (mimeType != null) {
            StringBuilder fileName = new StringBuilder(Uri.decode(name));
            // A dot is added unless the decoded name already ends with one, then the extension
            // follows; report%20v1 becomes "report v1.pdf".
            if (fileName.toString().lastIndexOf(".") != fileName.length() - 1)
                fileName.append(".");
            fileName.append(extension);

            // On Android M and older, a file name containing Ł or ł is opened as an external URL
            // instead of being downloaded.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M &&
                    _polishRegExPattern.matcher(fileName).find()) {
                _window.openExternalUrl(fileUrl);
            }
            else {
                // The window must be an Activity for this cast; the URL is decoded before it is
                // downloaded.
                DownloadService.downloadFile(
                        (Activity) _window,
                        Uri.decode(fileUrl),
                        null,
                        null,
                        mimeType,
                        fileName.toString());
            }
        }
        else {
            _window.openExternalUrl(fileUrl);
        }
    }

    public void openExternalUrl(@Nullable String urlStr) {
        if (urlStr == null)
            return;

        // If an installed application can open the URL, it gets the URL; otherwise the window
        // opens it.
        HTMLHelperExternalApplication externalApplication = new HTMLHelperExternalApplication(_webView.getContext());

        if (externalApplication.canOpenURL(urlStr)) {
            externalApplication.openURL(urlStr);
        }
        else {
            _window.openExternalUrl(urlStr);
        }
    }

    //region Private Methods
    private void prepareLocationAnswer(int callId, Location location, LocationErrorCode errorCode) {
        String errorText;
        JSONObject result = new JSONObject();

        // locationInfo is included only when a location exists; ratio is the accuracy truncated to
        // an int, so 12.7 becomes 12.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float accuracy = location.getAccuracy();

            JSONObject locationInfo = new JSONObject();
            putValueIntoJSONObject(locationInfo, "latitude", latitude);
            putValueIntoJSONObject(locationInfo, "longitude", longitude);
            putValueIntoJSONObject(locationInfo, "ratio", (int) accuracy);

            putValueIntoJSONObject(result, "locationInfo", locationInfo);
        }

        // Each error code maps to a fixed description, and any other code gets an empty text.
        switch (errorCode) {
            case NO_ERROR:
                errorText = "Brak błędu. W tym przypadku  locationInfo jest wymagany";
                break;
            case FEW_ACCURATE_READING_LOCATION:
                errorText = "Mało dokładny odczyt lokalizacji";
                break;
            case NO_READ_LOCATION:
                errorText = "Brak odczytu lokalizacji";
                break;
            case NO_LOCATION_DEACTIVATED_LOCATION:
                errorText = "Brak lokalizacji – Wyłączona obsługa lokalizacji w aplikacji";
                break;
            case NO_LOCATION_OFF_GPS_MODULE:
                errorText = "Brak lokalizacji – Wyłączony moduł GPS";
                break;
            case NO_LOCATION_OTHER_PROBLEMS:
                errorText = "Brak lokalizacji – Inne problemy";
                break;
            default:
                errorText = "";
                break;
        }

        // errorInfo is always sent, with the numeric state from the error code, including on
        // success.
        JSONObject errorInfo = new JSONObject();
        putValueIntoJSONObject(errorInfo, "errorState", errorCode.getValue());
        putValueIntoJSONObject(errorInfo, "errorText", errorText);

        putValueIntoJSONObject(result, "errorInfo", errorInfo);

        returnFunctionResult(callId, result, null);
    }
    //endregion
}
