/*
 * Connects script calls to the device camera: openCamera turns a JSON settings object into
 * CameraProperties. It then starts either the system capture intent, which writes into a new
 * MediaStore entry, or the library's CameraActivity, which gets a temp-file target and can be
 * given pictures to show first. Results arrive two ways. The library camera broadcasts each added
 * or removed photo to a CameraReceiver, which sends picture_add or picture_delete notifications to
 * the script. The activity-result callback handles the system camera's single photo and, on both
 * paths, empties the temp directory and sends camera_close. The callbacks read the fields that
 * openCamera sets, so openCamera must run first.
 */
package pl.braralix.mobiledirect.html.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.CameraService;
import pl.zallatia.camera.ICameraData;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.ui.CameraActivity;
import pl.zallatia.camera.util.ExifService;
import pl.zallatia.camera.util.PhotoData;
import pl.zallatia.camera.util.PhotoStatus;
import pl.zallatia.camera.util.ValidationMode;
import pl.zallatia.camera.util.photoServices.PhotoProblems;
import pl.braralix.mobiledirect.html.CameraType;
import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.receiver.CameraReceiver;
import pl.braralix.mobiledirect.receiver.OnCameraReceived;
import pl.braralix.mobiledirect.services.BitmapManager;
import pl.braralix.mobiledirect.services.CameraTranslation;
import pl.braralix.mobiledirect.services.FileManager;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;
import pl.braralix.mobiledirect.ui.CallbackRequestCode;
import pl.braralix.mobiledirect.ui.IActivity;
import pl.braralix.mobiledirect.ui.OnActivityResult;

@SuppressWarnings("unused")
public class HTMLHelperCamera extends HTMLHelper {
	//region Fields
	private Uri _externalContentUri;
	/**
	 * Created and registered with LocalBroadcastManager only on the library-camera path; the
	 * activity-result callback unregisters it and sets it back to null.
	 */
	private CameraReceiver _cameraReceiver;
	/**
	 * Holds the settings of the most recent openCamera call; the activity-result callback reads it
	 * later, so a second call made before the first camera closes replaces it.
	 */
	private CameraProperties _cameraProperties;
	//endregion

	//region private fields
	private File CameraTempFilesDirectory;
	//endregion

	//region Constants
	final static String FILE_TYPE = ".jpg";
	/**
	 * Used only as the MediaStore title of the entry made for the system camera.
	 */
	final static String FileName = "photo" + FILE_TYPE;
	//endregion

	//region Constructor
	@SuppressWarnings("JavaDoc")
	public HTMLHelperCamera(@NonNull IHTMLWindow window,
					   	    @NonNull WebView webView,
					   	    @NonNull JavaScriptToNativeBridge androidBridge) {
		super(window, webView, androidBridge);
		// A private directory under the app's files dir; the close callback deletes all of its
		// contents, so files kept here last only as long as one camera session.
		CameraTempFilesDirectory = new File(getWindowContext().getFilesDir(),
		        "cameraTempFiles");
    }
	//endregion

	//region OnCameraReceieved
	private final OnCameraReceived _onCameraReceived = new OnCameraReceived() {
		@Override
		public void onCameraReceived(int type, PhotoData cameraData, int returnCallId) {
			// A broadcast without photo data sends nothing to the script.
			if (cameraData == null)
				return;

			File file = null;

			switch (type) {
				// Reports an added or a deleted picture; any other type is ignored and sends
				// nothing back to the script.
				case CameraService.ACTION_ADD_PHOTO:
					// With no path, file stays null but prepareCameraResult is still called with
					// hasImage true.
					if (cameraData.getPath() != null)
						file = new File(cameraData.getPath());
					try {
						prepareCameraResult(returnCallId, file, true, cameraData.getIndex());
					} catch (IOException e) {
						// A failure is only logged, so the script gets no notification for this
						// photo.
						e.printStackTrace();
						CrashlyticsManager.logException(e);
					}
					break;
				case CameraService.ACTION_REMOVE_PHOTO:
					try {
						// A removal carries only the photo index, with no picture.
						prepareCameraResult(returnCallId, null, false, cameraData.getIndex());
					} catch (IOException e) {
						e.printStackTrace();
						CrashlyticsManager.logException(e);
					}
					break;
			}
		}
	};
	//endregion

	@Nullable
	public static Integer convertIdentifierToValidationMode(@NonNull Integer identifier) {
		// Maps the script's identifiers to library modes: 1 to WARNING, 2 to BLOCK, 3 to NONE; any
		// other number gives null, and prepareCameraProperties then leaves the validation mode
		// unchanged.
		switch (identifier) {
			case 1:
				return ValidationMode.WARNING.getModeId();
			case 2:
				return ValidationMode.BLOCK.getModeId();
			case 3:
				return ValidationMode.NONE.getModeId();
			default:
				return null;
		}
	}

	//region JavaScript Functions / this functions are called by scripts
	@SuppressWarnings({"SameParameterValue", "unused"})
	public void openCamera(final int callId, String cameraPropertiesJSON, @Nullable String picturesJSON) {
		try {
			// When the check fails the call returns at once, so the script gets neither a result
			// nor camera_close.
			if (!PermissionManager.getInstance().checkPermissions((Activity) getWindowContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
				return;
			}

			// A malformed JSON string throws here; the outer catch logs it and the script gets no
			// answer.
			_cameraProperties = prepareCameraProperties(cameraPropertiesJSON);

			Context context = getWindowContext();
			// The window context must be an Activity that implements IActivity; otherwise the cast
			// throws and the outer catch logs it.
			final IActivity activity = (IActivity) context;

			if (_cameraProperties.getCameraType() == CameraType.System.getValue()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, FileName);
				// Creates an empty image entry that the system camera app fills through
				// EXTRA_OUTPUT; a null URI means the insert failed, and the thrown IOException
				// goes to the outer catch.
				_externalContentUri = getWindowContext().getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				if (_externalContentUri == null)
					throw new IOException("Brak karty pamięci.");


				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);
				activity.startActivityForResult(intent, CallbackRequestCode.TAKE_PICTURE_SINGLE);
			}
			else {
				/* camera from cameraapp library */
				_externalContentUri = Uri.fromFile(createPathFile(CameraTempFilesDirectory, _cameraProperties.getPhotoMode()));

				if (_externalContentUri == null)
					throw new IOException("Brak karty pamięci.");


				_cameraReceiver = new CameraReceiver();

				String action = "pl.zallatia.camera.intent.action.APP_RECEIVER";
				IntentFilter filter = new IntentFilter(action);
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				// The receiver is registered and bound to callId before the camera screen starts,
				// so its broadcasts reach _onCameraReceived for this script call.
				LocalBroadcastManager.getInstance(context).registerReceiver(_cameraReceiver, filter);
				_cameraReceiver.setOnCameraReceived(_onCameraReceived, callId);


				// The data object passed to the camera screen; in multi mode it is filled first
				// with the pictures the script sent.
				ICameraData cameraData = new CameraData(_cameraProperties.getPhotoMode());

				cameraData.setCameraTranslations(CameraTranslation.getCameraTranslations(context));

				// Preloaded pictures are read only in multi mode, and only when the JSON is an
				// array; an object or a plain value is ignored without error.
				if (picturesJSON != null && _cameraProperties.getPhotoMode() == CameraProperties.PHOTO_MODE_MULTI) {
					JSONTokener tokener = new JSONTokener(picturesJSON);
					Object value = tokener.nextValue();

					if (value instanceof JSONArray) {
						JSONArray array = new JSONArray(picturesJSON);
						for (int i = 0; i < array.length(); i++) {
							JSONObject pictureJSON = array.getJSONObject(i);
							// Entries missing index or picture are skipped, as are entries whose
							// picture string is empty.
							if (!pictureJSON.has("index") || !pictureJSON.has("picture"))
								continue;

							int index = pictureJSON.getInt("index");

							String base64Image = pictureJSON.getString("picture");
							if (base64Image != null && !base64Image.isEmpty()) {
								// If decoding gives null, the thumbnail stays null too, and both
								// are still passed to saveBitmap.
								Bitmap bitmap = BitmapManager.base64StringToBitmap(base64Image);
								Bitmap thumbnail = null;

								if (bitmap != null)
									thumbnail = BitmapManager.createThumbnail(bitmap);

								// Random UUID names keep pictures apart; all of them are deleted
								// with the directory contents when the camera closes.
								File file = new File(CameraTempFilesDirectory, UUID.randomUUID().toString() + FILE_TYPE);

								BitmapManager.saveBitmap(bitmap, file.getPath());

								// insert "_thumb" before the last dot of the file name
								String thumbnailPath = file.getPath()
										.replaceAll("\\.(?=[^.]*$)", "\\_thumb\\.");
								// For example, .../cameraTempFiles/abc.jpg gives the thumbnail
								// path .../cameraTempFiles/abc_thumb.jpg.
								BitmapManager.saveBitmap(thumbnail, thumbnailPath);

								// The script's index is passed in both of the first two positions.
								PhotoData pictureData = new PhotoData(index, index, file.getPath(), thumbnailPath,
										0, PhotoStatus.NONE.getStatusId(), 100,
										new PhotoProblems(), null);
								cameraData.getPhotoDataCollection().add(index, pictureData);
							}
						}
					}

				}

				Intent intent = new Intent(context, CameraActivity.class);
				// In multi mode this URI names the temp directory itself; in single mode it names
				// a new UUID .jpg inside it (see createPathFile).
				intent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);
				intent.putExtra("CAMERA_PHOTO_MODE", _cameraProperties.getPhotoMode());
				intent.putExtra("CAMERA_PROPERTIES", _cameraProperties);
				intent.putExtra("CAMERA_DATA", cameraData);
				// The request code marks single-photo or multi-photo mode.
				activity.startActivityForResult(intent, _cameraProperties.getPhotoMode() == CameraProperties.PHOTO_MODE_SINGLE
						? CallbackRequestCode.TAKE_PICTURE_SINGLE : CallbackRequestCode.TAKE_PICTURE_MULTI);
			}

			// Set after the launch; closed handles the result for both camera paths.
			activity.setOnActivityResult(new OnActivityResult() {
				@Override
				public void closed(int requestCode, int resultCode, Intent data) throws IOException {
					// On the system path, only a single-photo request code with RESULT_OK produces
					// a picture. The MediaStore entry is deleted after any result, a cancelled
					// shot included.
					if (_cameraProperties.getCameraType() == CameraType.System.getValue()) {
						if (requestCode == CallbackRequestCode.TAKE_PICTURE_SINGLE) {
							if (resultCode == Activity.RESULT_OK) {
								if (_externalContentUri != null) {
									File photoFile = preparePhotoFromSystemCamera(getWindowContext(), CameraTempFilesDirectory, _cameraProperties, _externalContentUri);
									// The system camera yields one photo, so its index is always
									// 0.
									prepareCameraResult(callId, photoFile, true, 0);
								}
							}
						}
						try {
							// A failed delete is only printed; closing continues.
							activity.getContentResolver().delete(_externalContentUri, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// The library camera has already reported its photos through broadcasts,
						// so this path only removes the receiver.
						if (_cameraReceiver != null) {
							LocalBroadcastManager.getInstance(context).unregisterReceiver(_cameraReceiver);
							_cameraReceiver = null;
						}
					}

					// Runs after both paths, so photos reported earlier are deleted from disk
					// here.
					FileManager.deleteAllFilesInDirectory(CameraTempFilesDirectory);
					// camera_close is the last notification for callId.
					prepareCameraClose(callId);
				}
			});
		} catch (Exception e) {
			// Any failure during setup ends up here; it is logged and the script gets no response.
			e.printStackTrace();
			CrashlyticsManager.logException(e);
		}
	}
	//endregion

	//region private methods

	@Nullable
	public static File preparePhotoFromSystemCamera(@NonNull Context context, File directoryPath, CameraProperties cameraProperties, @NonNull Uri sourcePhotoUri) {
		// Stays null when the EXIF stream cannot be opened, and then the saved file's EXIF is not
		// rewritten.
		Map<String, String> exiFproperties = null;

		File photoFinalFile = null;

		try {
			Bitmap photoBitMap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), sourcePhotoUri);

			// MAX_PHOTO_SIZE keeps the original dimensions; any other value resizes the bitmap to
			// it.
			if (cameraProperties.getPhotoSize() != CameraProperties.MAX_PHOTO_SIZE)
				photoBitMap = BitmapManager.resize(photoBitMap, cameraProperties.getPhotoSize());

			// findRotate reads a new stream of the original image; a positive angle rotates the
			// bitmap with a Matrix, while 0 leaves it unchanged.
			InputStream stream  = context.getContentResolver().openInputStream(sourcePhotoUri);

			if (stream != null) {
				int rotate = BitmapManager.findRotate(stream);

				if (rotate > 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					// createBitmap returns a rotated copy; a 90-degree turn swaps width and
					// height.
					photoBitMap = Bitmap.createBitmap(photoBitMap, 0, 0, photoBitMap.getWidth(), photoBitMap.getHeight(), matrix, true);
				}

				stream.close();
			}


			ExifService exifService = new ExifService();

			// A third stream is opened because the previous one was read by findRotate and closed.
			InputStream inputStream = context.getContentResolver().openInputStream(sourcePhotoUri);

			if (inputStream != null) {
				exiFproperties = exifService.exifAttributesToRescue(inputStream);
				inputStream.close();
			}

			try {
				// If saving throws, the error is only printed and null is returned to the caller.
				photoFinalFile = saveFinalFile(photoBitMap, cameraProperties, directoryPath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (exiFproperties != null) {
				exifService.updatePhotoExif(photoFinalFile, exiFproperties);
			}
		} catch (IOException e) {
			// A read failure is printed only; the method then returns null or whatever was saved
			// before the failure.
			e.printStackTrace();
		}

		return photoFinalFile;
	}

	public static File saveFinalFile(Bitmap bitmap, CameraProperties cameraProperties, @NonNull File directoryPath) throws IOException {
		// Each call creates a new UUID-named file in directoryPath.
		File mediaFile = createFinalFile(directoryPath);

		FileOutputStream outputStream = new FileOutputStream(mediaFile);

		// USE_DEFAULT means MAX_PHOTO_QUALITY. A value from 0 to MAX_PHOTO_QUALITY is used as
		// given; a value below 0 or above the maximum falls back to MAX_PHOTO_QUALITY.
		if (cameraProperties.getPhotoQuality() == CameraProperties.USE_DEFAULT)
			bitmap.compress(Bitmap.CompressFormat.JPEG, CameraProperties.MAX_PHOTO_QUALITY, outputStream);
		else
			bitmap.compress(
					Bitmap.CompressFormat.JPEG,
					(cameraProperties.getPhotoQuality() >= 0 &&
							cameraProperties.getPhotoQuality() <= CameraProperties.MAX_PHOTO_QUALITY
							? cameraProperties.getPhotoQuality() : CameraProperties.MAX_PHOTO_QUALITY),
					outputStream);

		outputStream.flush();
		outputStream.close();
		return mediaFile;
	}

	public static CameraProperties prepareCameraProperties(@Nullable String propertiesJSON) throws Exception {
		JSONObject properties;

		// A null argument or the literal text "null" gives an empty object, so every setting keeps
		// its default.
		if (propertiesJSON == null || Objects.equals(propertiesJSON, "null"))
			properties = new JSONObject();
		else
			properties = new JSONObject(propertiesJSON);

		// multiplicationMode 1 selects multi mode; any other number, or a missing key, selects
		// single mode, while a non-numeric value makes getInt throw.
		int photoMode = (properties.has("multiplicationMode") && properties.getInt("multiplicationMode") == 1
				? CameraProperties.PHOTO_MODE_MULTI
				: CameraProperties.PHOTO_MODE_SINGLE);
		CameraProperties cameraProperties = new CameraProperties(photoMode);
		cameraProperties.setPhotoMode(photoMode);

		// spiritLevelOn 1 shows both the button and the level, and any other value hides both;
		// whenever the key is present, the remember option is switched off.
		if (properties.has("spiritLevelOn")) {
			int spiritLevelOn = properties.getInt("spiritLevelOn");

			cameraProperties.setShowSpiritLevelButton(spiritLevelOn == 1);
			cameraProperties.setShowSpiritLevel(spiritLevelOn == 1);

			cameraProperties.setSpiritLevelShowRemember(false);
		}

		// Threshold values are passed through as given, without range checks.
		if (properties.has("underexposureThreshold"))
			cameraProperties.setThresholdUnderexposureOfPicture(properties.getInt("underexposureThreshold"));
		if (properties.has("overexposureThreshold"))
			cameraProperties.setThresholdOverexposedOfPicture(properties.getInt("overexposureThreshold"));

		if (properties.has("blurThreshold"))
			cameraProperties.setThresholdBlurOfPicture(properties.getInt("blurThreshold"));

		if (properties.has("cameraType")) {
			CameraType cameraType = CameraType.getType(properties.getInt("cameraType"));

			cameraProperties.setCameraType(cameraType.getValue());
		}

		if (properties.has("pictureMaximumResolution"))
			cameraProperties.setPhotoSize(properties.getInt("pictureMaximumResolution"));

		if (properties.has("pictureQualityCoefficient"))
			cameraProperties.setPhotoQuality(properties.getInt("pictureQualityCoefficient"));

		if (properties.has("autoAccept"))
			cameraProperties.setAutoAcceptPhoto(properties.getInt("autoAccept"));

		if (properties.has("canDeletePhoto"))
			cameraProperties.setCanDeletePhoto(properties.getInt("canDeletePhoto"));

		// An unrecognised validationMethod leaves the validation mode as it was.
		if (properties.has("validationMethod")) {
			Integer value = HTMLHelperCamera.convertIdentifierToValidationMode(properties.getInt("validationMethod"));

			if (value != null)
				cameraProperties.setValidationPhotosMode(value);
		}

		// Cancelling is always set to 0, whatever the script sent.
		cameraProperties.setCanCancel(0);

		// Below Android N the system camera is forced, overriding any cameraType from the JSON.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			cameraProperties.setCameraType(CameraType.System.getValue());

		return cameraProperties;
	}

	static File createFinalFile(File parentFile) {
		// The system camera's path is the first to use the directory, so it may not exist yet.
		//noinspection ResultOfMethodCallIgnored
		parentFile.mkdir();
		// A random UUID name keeps successive photos in the shared directory from overwriting each
		// other, for example <uuid>.jpg.
		return new File(parentFile, new StringBuilder(UUID.randomUUID().toString()).append(FILE_TYPE).toString());
	}

	public static File createPathFile(@NonNull File parentFile, int photoMode) {
		if (!parentFile.exists()) {
			//noinspection ResultOfMethodCallIgnored
			parentFile.mkdir();
		}

		// In multi mode the directory itself is returned; in single mode a new UUID .jpg path
		// inside it is returned.
		if (photoMode == CameraProperties.PHOTO_MODE_MULTI)
			return parentFile;

		return new File(parentFile, new StringBuilder(UUID.randomUUID().toString()).append(FILE_TYPE).toString());
	}

	private void prepareCameraClose(int returnCallId) {
		// Sent through returnFunctionResult, while per-picture notifications use
		// returnFunctionResultWithoutUnregisterCallback.
		JSONObject response = new JSONObject();

		putValueIntoJSONObject(response,"notificationType", "camera_close");
		returnFunctionResult(returnCallId, response, null);
	}

	private void prepareCameraResult(int callId, @Nullable File file, boolean hasImage, int index) throws IOException {
		JSONObject response = new JSONObject();

		// pictureIndex is always sent; the picture key is added only for picture_add.
		putValueIntoJSONObject(response, "pictureIndex", index);

		if (hasImage)
			putBase64IntoJSONObject(file, response, "picture");

		putValueIntoJSONObject(response, "notificationType", (hasImage ? "picture_add" : "picture_delete"));
		returnFunctionResultWithoutUnregisterCallback(callId, response, null);
	}
	//endregion
}
