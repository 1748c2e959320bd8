/*
 * Lets the page obtain pictures or files. getBinaryValue stores the callback id and the camera and
 * gallery option strings, then shows a dialog whose buttons read those stored values at click time
 * to start the camera or the document picker. The camera runs either as the system capture
 * activity writing into a new MediaStore row, or as the in-app CameraActivity, whose photo
 * broadcasts arrive through a local receiver. Each chosen picture or file is sent to the page as a
 * "file_add" JSON notification with base64 content. When the launched activity returns, a "close"
 * notification follows and the dialog is dismissed. The result handler is set on the hosting
 * context, which must be an Activity implementing IActivity.
 */
package pl.braralix.mobiledirect.html.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.CameraService;
import pl.zallatia.camera.ICameraData;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.ui.CameraActivity;
import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.html.CameraType;
import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.receiver.CameraReceiver;
import pl.braralix.mobiledirect.receiver.OnCameraReceived;
import pl.braralix.mobiledirect.services.CameraTranslation;
import pl.braralix.mobiledirect.services.ColorStateFactory;
import pl.braralix.mobiledirect.services.FileManager;
import pl.braralix.mobiledirect.services.FontManager;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.UriUtils;
import pl.braralix.mobiledirect.ui.CallbackRequestCode;
import pl.braralix.mobiledirect.ui.IActivity;

public class HTMLHelperBinary extends HTMLHelper
{
	/**
	 * Temporary camera photo files, kept under the app's files directory as "cameraTempFiles"; the
	 * camera result handler empties it.
	 */
	private final File CameraTempFilesDirectory;
	/**
	 * Set only between starting the in-app camera and its activity result, where it is
	 * unregistered and cleared.
	 */
	private CameraReceiver _cameraReceiver;
	/**
	 * For the system camera, the MediaStore row the capture writes into, deleted after the result;
	 * for the in-app camera, a file Uri inside CameraTempFilesDirectory.
	 */
	private Uri _externalContentUri;
	private CameraProperties _cameraProperties;
	/**
	 * _cameraParameters, _galleryParameters and _callId are written by getBinaryValue and read by
	 * the dialog buttons when clicked, so a button uses the values of the latest call.
	 */
	private String _cameraParameters;
	private String _galleryParameters;
	private int _callId;
	/**
	 * Created by the first showChooseDialog and reused until closeDialog cancels it and sets it to
	 * null.
	 */
	private AlertDialog _alertDialog;
	/**
	 * Called with results from the in-app camera. Only added and removed photos produce a result,
	 * and a null photoData is ignored.
	 */
	private final OnCameraReceived _onCameraReceived = (type, photoData, callbackId) -> {
		if (null != photoData)
		{
			switch (type)
			{
				case CameraService.ACTION_ADD_PHOTO:
				case CameraService.ACTION_REMOVE_PHOTO:
				{
					// Adding and removing a photo both send the same file_add notification, built
					// from the file at the reported path.
					prepareResult(callbackId, new File(photoData.getPath()));
					break;
				}
			}
		}
	};

	public HTMLHelperBinary(@NonNull IHTMLWindow window, @NonNull WebView webView, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
	{
		super(window, webView, javaScriptToNativeBridge);
		// The superclass constructor has already stored the window, so its context is usable here;
		// new File only names the directory and does not create it.
		this.CameraTempFilesDirectory = new File(getWindowContext().getFilesDir(), "cameraTempFiles");
	}

	public void getBinaryValue(int callbackId, String cameraParameters, String galleryParameters)
	{
		this._callId = callbackId;
		this._cameraParameters = cameraParameters;
		this._galleryParameters = galleryParameters;
		showChooseDialog(getWindowContext());
	}

	public void openCamera(final int callbackId, String cameraParameters)
	{
		String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

		try
		{
			// If checkPermissions returns false, nothing is launched and the page gets no result
			// from this call. A context that is not an Activity and IActivity fails the cast,
			// which the catch below prints.
			if (PermissionManager.getInstance().checkPermissions((Activity) getWindowContext(), permissions))
			{
				_cameraProperties = HTMLHelperCamera.prepareCameraProperties(cameraParameters);
				Context context = getWindowContext();
				IActivity activity = (IActivity) context;
				if (_cameraProperties.getCameraType() == CameraType.System.getValue())
				{
					// The system camera gets a new image row to write into, so the photo lands at
					// _externalContentUri. A null insert aborts through the catch below without
					// any page result.
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "photo.jpg");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					_externalContentUri = getWindowContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (null == _externalContentUri)
					{
						throw new IOException("Brak karty pamięci.");
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);

					activity.startActivityForResult(intent, CallbackRequestCode.TAKE_PICTURE_SINGLE);
				}
				else
				{
					// The in-app camera writes to a file that createPathFile makes in the temp
					// directory for the requested photo mode.
					_externalContentUri = Uri.fromFile(HTMLHelperCamera.createPathFile(CameraTempFilesDirectory, _cameraProperties.getPhotoMode()));

					if (null == _externalContentUri)
					{
						throw new IOException("Brak karty pamięci.");
					}
					// Registering before the activity starts lets every photo broadcast of the
					// session reach _onCameraReceived, tagged with callbackId.
					_cameraReceiver = new CameraReceiver();
					IntentFilter filter = new IntentFilter("pl.zallatia.camera.intent.action.APP_RECEIVER");
					filter.addCategory("android.intent.category.DEFAULT");
					LocalBroadcastManager.getInstance(context).registerReceiver(_cameraReceiver, filter);
					_cameraReceiver.setOnCameraReceived(_onCameraReceived, callbackId);
					ICameraData cameraData = new CameraData(_cameraProperties.getPhotoMode());
					cameraData.setCameraTranslations(CameraTranslation.getCameraTranslations(context));
					Intent intent = new Intent((Context) activity, CameraActivity.class);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);
					intent.putExtra("CAMERA_PHOTO_MODE", _cameraProperties.getPhotoMode());
					intent.putExtra("CAMERA_PROPERTIES", _cameraProperties);
					intent.putExtra("CAMERA_DATA", cameraData);

					int requestCode = CallbackRequestCode.TAKE_PICTURE_SINGLE;
					// The multi-photo request code is used for any non-zero photo mode, but the result handler
					// does not check the code on this path.
					if (_cameraProperties.getPhotoMode() != CameraProperties.PHOTO_MODE_SINGLE)
					{
						requestCode = CallbackRequestCode.TAKE_PICTURE_MULTI;
					}
					activity.startActivityForResult(intent, requestCode);
				}

				// Runs when the camera activity returns. On the system path only an OK result for
				// TAKE_PICTURE_SINGLE turns the MediaStore image into a file and sends it, but the
				// row is deleted whatever the result. On the in-app path photos were already sent
				// by broadcast, so only the receiver is removed.
				activity.setOnActivityResult((requestCode, resultCode, data) -> {
					if (_cameraProperties.getCameraType() == CameraType.System.getValue())
					{
						if (requestCode == CallbackRequestCode.TAKE_PICTURE_SINGLE)
						{
							if (resultCode == Activity.RESULT_OK)
							{
								if (null != _externalContentUri)
								{
									File cameraFile = HTMLHelperCamera.preparePhotoFromSystemCamera(getWindowContext(), CameraTempFilesDirectory, _cameraProperties, _externalContentUri);
									prepareResult(callbackId, cameraFile);
								}
							}
						}
						try
						{
							activity.getContentResolver().delete(_externalContentUri, null, null);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						if (null != _cameraReceiver)
						{
							LocalBroadcastManager.getInstance(context).unregisterReceiver(_cameraReceiver);
							_cameraReceiver = null;
						}
					}
					// Runs on both paths and for any result code. The close notification comes
					// next, and closeDialog inside prepareClose requires a dialog opened by
					// showChooseDialog and still set.
					FileManager.deleteAllFilesInDirectory(CameraTempFilesDirectory);
					prepareClose(callbackId);
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void openGallery(final int callbackId, String galleryParameters)
	{
		String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};
		try
		{
			if (PermissionManager.getInstance().checkPermissions((Activity) getWindowContext(), permissions))
			{
				// Malformed galleryParameters throw here and end in the catch below, so no picker
				// opens.
				HTMLHelperGallery.GalleryProperties pickerOptions = prepareGalleryProperties(galleryParameters);
				IActivity activity = (IActivity) getWindowContext();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				if (pickerOptions.showOnlyPicture())
					intent.setType("image/*");
				else
					intent.setType("*/*");
				if (pickerOptions.canOpenMultiple())
				{
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}
				activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), CallbackRequestCode.REQUEST_OPEN_GALLERY);
				// Only an OK result for REQUEST_OPEN_GALLERY reads data. One pick arrives through
				// getData; several leave it null and come as ClipData items, so two picks give
				// uriSize 2. Each URI gets its own file_add notification.
				activity.setOnActivityResult((requestCode, resultCode, data) -> {
					if (requestCode == CallbackRequestCode.REQUEST_OPEN_GALLERY && resultCode == Activity.RESULT_OK)
					{
						Uri[] uris = null;
						int uriSize = 0;
						if (data.getData() != null)
						{
							uriSize = 1;
							uris = new Uri[uriSize];
							uris[0] = data.getData();
						}
						else
						{
							if (data.getClipData() != null)
							{
								uriSize = data.getClipData().getItemCount();
								uris = new Uri[uriSize];
								for (int i = 0; i < uriSize; i++)
								{
									uris[i] = data.getClipData().getItemAt(i).getUri();
								}
							}
						}
						if (null != uris)
						{
							prepareGalleryResult(callbackId, uris, uriSize);
						}
					}
					// Whatever the result, the page gets close, the dialog is dismissed and the
					// callback is unregistered on the page, a step the camera handler does not
					// take.
					prepareClose(callbackId);
					unregisterCallback(callbackId);
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showChooseDialog(@NonNull Context context)
	{
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context, R.style.TouchThemeDialog);
		LinearLayout linearLayout = new LinearLayout(context);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.dialog_padding);
		linearLayout.setPadding(padding, padding, padding, padding);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		Activity activty = (Activity) context;
		if (null != activty.getWindow())
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activty.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			View decorView = activty.getWindow().getDecorView();
			int paddingLeft = decorView.getPaddingLeft();
			int paddingRight = decorView.getPaddingRight();
			// Width is the shorter screen side minus the decor view's horizontal padding, so it
			// matches in both orientations. For example, 1080x2340 pixels with 24 px padding on
			// each side gives 1032.
			int innerWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - paddingLeft - paddingRight;
			linearLayout.setLayoutParams(new FrameLayout.LayoutParams(innerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setMinimumWidth(innerWidth);
		}

		TextView textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setText(R.string.alert_dialog_title);
		textView.setTextColor(context.getResources().getColor(R.color.message_box_title_text));
		textView.setTypeface(FontManager.getInstance().getBoldFont());
		textView.setTextSize(16f);
		textView.setPadding(padding, padding, padding, padding);

		linearLayout.addView(textView);
		int drawablePadding = context.getResources().getDimensionPixelOffset(R.dimen.compound_drawable_padding);

		final Button takeButton = new Button(context);
		takeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Drawable cameraDrawable = AppCompatResources.getDrawable(context, R.drawable.camera);
		takeButton.setCompoundDrawablePadding(drawablePadding);
		takeButton.setCompoundDrawablesWithIntrinsicBounds(cameraDrawable, null, null, null);
		takeButton.setText(R.string.take_picture);
		takeButton.setGravity(Gravity.LEFT | Gravity.START | Gravity.CENTER_VERTICAL);
		takeButton.setTextColor(ColorStateFactory.getColorStateList(context));
		takeButton.setBackground(null);
		takeButton.setOnClickListener(_takePicture());
		linearLayout.addView(takeButton);

		Button galleryButton = new Button(context);
		galleryButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Drawable galleryDrawable = AppCompatResources.getDrawable(context, R.drawable.add_from_gallery);
		galleryButton.setCompoundDrawablePadding(drawablePadding);
		galleryButton.setCompoundDrawablesWithIntrinsicBounds(galleryDrawable, null, null, null);
		galleryButton.setText(R.string.add_from_gallery);
		galleryButton.setGravity(Gravity.LEFT | Gravity.START | Gravity.CENTER_VERTICAL);
		galleryButton.setTextColor(ColorStateFactory.getColorStateList(context));
		galleryButton.setBackground(null);
		galleryButton.setOnClickListener(_addFromGallery());
		linearLayout.addView(galleryButton);

		LinearLayout rightLinearLayout = new LinearLayout(context);
		rightLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rightLinearLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		linearLayout.addView(rightLinearLayout);

		Button closeButton = new Button(context);
		closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		closeButton.setText(R.string.close_dialog);
		closeButton.setTextColor(context.getResources().getColor(R.color.message_box_close_button_text));
		closeButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		closeButton.setBackground(null);
		closeButton.setOnClickListener(_closeDialog());
		rightLinearLayout.addView(closeButton);

		builderSingle.setView(linearLayout);

		// An existing dialog is shown again as it is; the layout built above is used only when no
		// dialog exists yet.
		if (_alertDialog == null)
		{
			_alertDialog = builderSingle.create();
		}

		_alertDialog.show();
	}

	/**
	 * These listeners read the fields when clicked, not when the dialog is built.
	 */
	private View.OnClickListener _addFromGallery()
	{
		return v -> {
			openGallery(_callId, _galleryParameters);
		};
	}

	private View.OnClickListener _closeDialog()
	{
		return v -> {
			closeDialog();
		};
	}

	private View.OnClickListener _takePicture()
	{
		return v -> {
			openCamera(_callId, _cameraParameters);
		};
	}

	/**
	 * Nulling the field after cancel makes the next showChooseDialog build a fresh dialog; this
	 * method needs _alertDialog to be set.
	 */
	private void closeDialog()
	{
		_alertDialog.cancel();
		_alertDialog = null;
	}

	/**
	 * The name is the part before the first dot, so "IMG_1.edit.jpg" gives "IMG_1"; a name without
	 * a dot makes substring throw. fileType comes from the fixed ".jpg" text, so it is "JPG" for
	 * every file. modificationDate is a Date of the file's last change.
	 */
	@Nullable
	private JSONObject fileToInfoJSONObject(@Nullable File file)
	{
		JSONObject result = null;
		if (null != file)
		{
			result = new JSONObject();
			final String fileName = file.getName();
			putValueIntoJSONObject(result, "name", fileName.substring(0, fileName.indexOf(".")));
			putValueIntoJSONObject(result, "modificationDate", new Date(file.lastModified()));
			final String extension = ".jpg";
			putValueIntoJSONObject(result, "fileType", extension.substring(extension.indexOf(".") + 1).toUpperCase());

		}
		return result;
	}

	/**
	 * Sent through onFunctionResult rather than the WithoutUnregisterCallback variant used for
	 * files, then the dialog is dismissed.
	 */
	private void prepareClose(int callbackId)
	{
		JSONObject data = new JSONObject();
		putValueIntoJSONObject(data, "notificationType", "close");
		returnFunctionResult(callbackId, data, null);
		closeDialog();
	}

	/**
	 * A null or literal "null" string gives default properties. multiChoice and fileType are read
	 * as ints only when present; a non-numeric value or unparsable JSON throws to the caller.
	 */
	private HTMLHelperGallery.GalleryProperties prepareGalleryProperties(@Nullable String galleryParameters) throws Exception
	{
		JSONObject json;
		if (null == galleryParameters || Objects.equals(galleryParameters, "null"))
		{
			json = new JSONObject();
		}
		else
		{
			json = new JSONObject(galleryParameters);
		}
		HTMLHelperGallery.GalleryProperties galleryProperties = new HTMLHelperGallery.GalleryProperties();
		if (json.has("multiChoice"))
		{
			galleryProperties.setOpenMultiple(json.getInt("multiChoice"));
		}
		if (json.has("fileType"))
		{
			galleryProperties.setFileType(json.getInt("fileType"));
		}
		return galleryProperties;
	}

	/**
	 * Loops to count, not uries.length; the gallery handler passes the array's own size.
	 */
	private void prepareGalleryResult(int callbackId, Uri[] uries, int count)
	{
		for (int i = 0; i < count; i++)
		{
			prepareResult(callbackId, uries[i]);
		}
	}

	/**
	 * With a file, the base64 content goes under "picture" and its details under "fileInfo"; with
	 * null, "file" and "fileInfo" are JSON null. A missing or unreadable file leaves "picture" out
	 * but still sends fileInfo. The WithoutUnregisterCallback variant lets several results share
	 * one callback id.
	 */
	private void prepareResult(int callbackId, @Nullable File file) throws IOException
	{
		JSONObject data = new JSONObject();
		if (null != file)
		{
			putBase64IntoJSONObject(file, data, "picture");
			putValueIntoJSONObject(data, "fileInfo", fileToInfoJSONObject(file));
		}
		else
		{
			putValueIntoJSONObject(data, "file", null);
			putValueIntoJSONObject(data, "fileInfo", null);
		}
		putValueIntoJSONObject(data, "notificationType", "file_add");
		returnFunctionResultWithoutUnregisterCallback(callbackId, data, null);
	}

	/**
	 * Same notification shape for a content URI, with the content under "file"; the base64 text
	 * and the info both come from UriUtils through the window's content resolver.
	 */
	private void prepareResult(int callbackId, @Nullable Uri uri)
	{

		JSONObject data = new JSONObject();
		if (null != uri)
		{
			putValueIntoJSONObject(data, "file", uriToBase64(uri));
			putValueIntoJSONObject(data, "fileInfo", uriToFileInfoJSONObject(uri));
		}
		else
		{
			putValueIntoJSONObject(data, "file", null);
			putValueIntoJSONObject(data, "fileInfo", null);
		}
		putValueIntoJSONObject(data, "notificationType", "file_add");
		returnFunctionResultWithoutUnregisterCallback(callbackId, data, null);

	}

	private String uriToBase64(Uri uri)
	{
		return UriUtils.uriToBase64(uri, getWindowContext().getContentResolver());
	}

	/**
	 * Returns null when the URI is null or UriUtils finds no information for it; otherwise name,
	 * modificationDate and fileType come from that information.
	 */
	@Nullable
	private JSONObject uriToFileInfoJSONObject(@Nullable Uri uri)
	{
		if (null != uri)
		{
			UriUtils.FileInformation fileInformation = UriUtils.getFileInfoFromUri(uri, getWindowContext().getContentResolver());
			if (null != fileInformation)
			{
				JSONObject result = new JSONObject();
				putValueIntoJSONObject(result, "name", fileInformation.getFileName());
				putValueIntoJSONObject(result, "modificationDate", fileInformation.getLastModificationDate());
				putValueIntoJSONObject(result, "fileType", fileInformation.getFileType());
				return result;
			}
		}
		return null;
	}
}
