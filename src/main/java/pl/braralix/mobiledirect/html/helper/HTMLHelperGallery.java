/*
 * Lets page JavaScript pick files through the system chooser and sends each chosen file back under
 * a callback number. openGallery checks the storage permission, reads the JSON options into
 * GalleryProperties, starts an ACTION_GET_CONTENT chooser and registers a result handler. The
 * handler sends one "gallery_add" notification per selected URI, carrying base64 content and file
 * information, with the callback kept registered. It then sends "gallery_close" and unregisters
 * the callback. _galleryProperties is a field shared between openGallery and the result handling,
 * so a second openGallery call before the result arrives replaces it.
 */
package pl.braralix.mobiledirect.html.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import org.json.JSONObject;

import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.UriUtils;
import pl.braralix.mobiledirect.ui.CallbackRequestCode;
import pl.braralix.mobiledirect.ui.IActivity;

/**
 * Responsible for open gallery.
 */
public class HTMLHelperGallery extends HTMLHelper {
    private GalleryProperties _galleryProperties;

    public HTMLHelperGallery(@NonNull IHTMLWindow window, @NonNull WebView webView, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge) {
        super(window, webView, javaScriptToNativeBridge);
    }

    /**
     * If the permission check fails, or any exception occurs (bad JSON, failed casts), the method
     * returns without sending any notification to the page.
     */
    public void openGallery(final int uniqueNumber, String properties) {
        try {
            // The window context is cast both to Activity here and to IActivity below, so it must
            // implement both; a failed cast is caught by the outer catch.
            if (!PermissionManager.getInstance().checkPermissions((Activity) getWindowContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }

            _galleryProperties = prepareGalleryProperties(properties);

            IActivity activity = (IActivity) getWindowContext();
            Intent result = new Intent(Intent.ACTION_GET_CONTENT);
            result.addCategory(Intent.CATEGORY_OPENABLE);
            if (_galleryProperties.showOnlyPicture()) {
                result.setType("image/*");
            } else {
                result.setType("*/*");
            }

            // Multiple selection is requested only when "multiChoice" was 1.
            if (_galleryProperties.canOpenMultiple()) {
				result.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}

            Intent intent = Intent.createChooser(result, "Select Picture");

            activity.startActivityForResult(intent, CallbackRequestCode.REQUEST_OPEN_GALLERY);
            activity.setOnActivityResult((requestCode, resultCode, data) -> {
                // A cancelled pick or a different request code skips the file notifications, but
                // the close notification and unregistration below still happen.
                if (requestCode == CallbackRequestCode.REQUEST_OPEN_GALLERY && resultCode == Activity.RESULT_OK) {
                    int counter = 0;
                    Uri[] results = null;
                    // A single pick arrives in getData and a multiple pick in ClipData; getData is
                    // checked first, so when both are present only it is used.
                    if (data.getData() != null) {
                        counter = 1;
                        results = new Uri[] { data.getData() };
                    } else if (data.getClipData() != null) {
                        counter = data.getClipData().getItemCount();
                        results = new Uri[counter];
                        for (int index = 0; index < counter; ++index) {
                            results[index] = data.getClipData().getItemAt(index).getUri();
                        }
                    }

                    if (results != null) {
                        prepareGalleryResult(uniqueNumber, results, counter);
                    }
                }
                prepareGalleryClose(uniqueNumber);
                unregisterCallback(uniqueNumber);
            });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private void prepareGalleryClose(int uniqueNumber) {
        JSONObject jsonObject = new JSONObject();

        putValueIntoJSONObject(jsonObject, "notificationType", "gallery_close");
        returnFunctionResult(uniqueNumber, jsonObject, null);
    }

    private GalleryProperties prepareGalleryProperties(@Nullable String properties) throws Exception {
        JSONObject json;
        // Both null and the literal text "null" give the defaults: all file types and single
        // choice. For example '{"multiChoice":1,"fileType":2}' gives multiple selection of images
        // only. getInt throws when a value cannot be read as an int, and openGallery catches that.
        if (properties == null || Objects.equals(properties, "null")) {
            json = new JSONObject();
        } else {
            json = new JSONObject(properties);
        }

        GalleryProperties galleryProperties = new GalleryProperties();

        if (json.has("multiChoice")) {
            galleryProperties.setOpenMultiple(json.getInt("multiChoice"));
        }

        if (json.has("fileType")) {
            galleryProperties.setFileType(json.getInt("fileType"));
        }

        return galleryProperties;
    }

	/**
	 * counter equals the length of results in both branches that build the array.
	 */
	private void prepareGalleryResult(int uniqueNumber, Uri results[], int counter) {
		for (int index = 0; index < counter; ++index) {
				prepareSingleGalleryResult(uniqueNumber, results[index], _galleryProperties);
		}
	}

    private void prepareSingleGalleryResult(int uniqueNumber, Uri result, GalleryProperties properties) {
        JSONObject jsonObject = new JSONObject();

        putValueIntoJSONObject(jsonObject, "file", uriToBase64(result));
        putValueIntoJSONObject(jsonObject, "fileInfo", uriToFileInfoJSONObject(result));
        putValueIntoJSONObject(jsonObject, "notificationType", "gallery_add");

        // The callback stays registered so later files and the final close notification can reuse
        // the same number.
        returnFunctionResultWithoutUnregisterCallback(uniqueNumber, jsonObject, null);
    }

    private String uriToBase64(Uri uri) {
        return UriUtils.uriToBase64(uri, getWindowContext().getContentResolver());
    }

    @Nullable
    private JSONObject uriToFileInfoJSONObject(Uri uri) {
        UriUtils.FileInformation fileInformation = UriUtils.getFileInfoFromUri(uri, getWindowContext().getContentResolver());
        JSONObject jsonObject = null;
        if (fileInformation != null) {
            jsonObject = new JSONObject();
            putValueIntoJSONObject(jsonObject, "name", fileInformation.getFileName());
            putValueIntoJSONObject(jsonObject, "modificationDate", fileInformation.getLastModificationDate());
            putValueIntoJSONObject(jsonObject, "fileType", fileInformation.getFileType());
        }

        return jsonObject;
    }

    /**
     * Determines selected properties by application.
     */
    public static class GalleryProperties {
		/**
		 * These are the integer codes expected in the JSON. A fileType other than 2 shows all
		 * files, and a multiChoice other than 1 means single choice.
		 */
		final int FILE_TYPE_ALL = 1;
		final int FILE_TYPE_PICTURE = 2;

		final int MODE_MULTI = 1;
		final int MODE_SINGLE = 0;

        private int _fileType = FILE_TYPE_ALL;
        private int _openMultiple = MODE_SINGLE;

        boolean canOpenMultiple() {
            return _openMultiple == MODE_MULTI;
        }

        void setFileType(int fileType) {
            _fileType = fileType;
        }

        void setOpenMultiple(int openMultiple) {
            _openMultiple = openMultiple;
        }

        boolean showOnlyPicture() {
            return _fileType == FILE_TYPE_PICTURE;
        }
    }
}
