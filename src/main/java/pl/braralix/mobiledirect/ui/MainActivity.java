/*
 * Hosts the app's single web view and connects it to native code. onCreate turns launch extras
 * into query parameters and registers the JavaScript bridges. It then installs the chrome,
 * download and navigation clients and loads the start page with those parameters. A file input
 * opens a chooser that offers the camera next to a content picker, and onActivityResult hands the
 * picked URIs back to the pending web callback; other results go to the activity result handler
 * when one is set. Back presses walk the web view history only while a page opened through
 * openExternalUrl is shown, and a one-shot listener is told whether the last permission request
 * was fully granted.
 */
package pl.braralix.mobiledirect.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.controls.webView.CustomWebViewClient;
import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JSBridgeBinary;
import pl.braralix.mobiledirect.html.JSBridgeCamera;
import pl.braralix.mobiledirect.html.JSBridgeCommon;
import pl.braralix.mobiledirect.html.JSBridgeGallery;
import pl.braralix.mobiledirect.html.JSBridgeInitializer;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.receiver.DownloadBroadcastReceiver;
import pl.braralix.mobiledirect.services.FileManager;
import pl.braralix.mobiledirect.services.FontManager;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;
import pl.braralix.mobiledirect.services.firebase.FirebaseMessagingManager;
import pl.braralix.mobiledirect.services.webView.DownloadService;
import pl.braralix.mobiledirect.services.webView.WebViewInitializer;

public class MainActivity extends BaseActivity implements IHTMLWindow {
    /**
     * Listens for finished downloads; registered in onCreate and unregistered in onDestroy, so the
     * two calls must stay paired.
     */
    private final DownloadBroadcastReceiver _downloadBroadcastReceiver;
    /**
     * Names of every bridge added to the web view, without duplicates, so onDestroy can remove
     * each interface again.
     */
    private final List<String> _interfaceNames;
    /**
     * Set when the page asks for several files; only then does onActivityResult read the ClipData
     * items.
     */
    private boolean multiple_files;
    /**
     * One-shot listener for the next permission result; checkPermissionResult notifies it and then
     * clears it.
     */
    private OnPermissionRequest _onPermissionRequest;
    private WebView _webView;
    /**
     * URL of the page opened by openExternalUrl, or null while the app's own pages are shown;
     * onBackPressed navigates back in the web view only while it is set.
     */
    private String _externalUrl;
    /**
     * First URL seen by shouldOverrideUrlLoading, empty until then; pressing back on this page
     * leaves the activity.
     */
    private String _firstUrlLoaded;
    /**
     * Query string built from the launch extras in initialize and appended to the start URL; null
     * when no extra matched.
     */
    private String _urlParams;

    /**
     * file: URI of the image file the camera should write to, returned when the chooser comes back
     * without data.
     */
    private String _photoPath;
    /**
     * Pending callback of the page's file input; it is cleared right after being answered, so it
     * is never completed twice.
     */
    private ValueCallback<Uri[]> _valueCallback;


    public MainActivity() {
        _downloadBroadcastReceiver = new DownloadBroadcastReceiver();
        _interfaceNames = new ArrayList<>();
        _firstUrlLoaded = "";
    }


    @Override
    public void cancel() throws Exception {
        throw new Exception("NOT IMPLEMENT");
    }

    @Override
    public void close() throws Exception {
        throw new Exception("NOT IMPLEMENT");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code of the file chooser started from the web view
        if (requestCode == CallbackRequestCode.REQUEST_CHOOSE_FILE) {
            if (resultCode == RESULT_OK) {
                if (_valueCallback == null) {
                    return;
                }

                Uri[] results = null;

                // A single picked item arrives as the data URI, several as ClipData; neither means
                // the camera entry was used, so the prepared photo path is returned instead.
                if (data != null && (data.getData() != null || data.getClipData() != null)) {
                    // A data string takes priority even in multiple mode and gives one URI;
                    // ClipData is read only without it, so three picked images give a
                    // three-element array.
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (multiple_files) {
                        if (data.getClipData() != null) {
                            final int numFiles = data.getClipData().getItemCount();
                            results = new Uri[numFiles];
                            for (int i = 0; i < numFiles; i++) {
                                results[i] = data.getClipData().getItemAt(i).getUri();
                            }
                        }
                    }
                } else {
                    if (_photoPath != null) {
                        results = new Uri[]{Uri.parse(_photoPath)};
                    }
                }
                // Clearing the field after answering stops a later chooser from completing this
                // callback again.
                _valueCallback.onReceiveValue(results);
                _valueCallback = null;
            } else {
                // A cancelled chooser still answers the page with null, so its file input is not
                // left waiting.
                if (_valueCallback != null) {
                    _valueCallback.onReceiveValue(null);
                    _valueCallback = null;
                }
            }
        } else if (_activityResult != null) {
            // Any other request code goes to the _activityResult handler when one is set;
            // exceptions it throws are only printed and not rethrown.
            try {
                _activityResult.closed(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The URL is read before any goBack, so it names the page being left.
        String url = _webView.getUrl();

        // Leaves the activity and resets the zoom and the external state when the web view is
        // unfocused, has no history, or is on the first loaded page.
        if (!_webView.isFocused() || !_webView.canGoBack() || _firstUrlLoaded.equals(url)) {
            this._externalUrl = null;
            WebViewInitializer.setDefaultZoom(_webView);
            super.onBackPressed();
        } else if (_externalUrl != null) {
            _webView.goBack();

            // Leaving the external page itself ends external mode: after openExternalUrl(X),
            // pressing back on X goes back, clears _externalUrl and restores the default zoom.
            if (_externalUrl.equals(url)) {
                _externalUrl = null;
                WebViewInitializer.setDefaultZoom(_webView);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The field is read before checkPermissionResult may clear it; when a listener is set, the
        // result is handled while holding that listener's monitor.
        if (_onPermissionRequest != null) {
            synchronized (_onPermissionRequest) {
                checkPermissionResult(requestCode, permissions, grantResults);
            }
        } else {
            checkPermissionResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void openExternalUrl(@NonNull String url) {
        // The web view must be used on the UI thread, so loading is posted there; zoom controls
        // are enabled for the external page and reset again by onBackPressed.
        runOnUiThread(() -> {
            this._externalUrl = url;
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.loadUrl(url);
        });
    }


    @Override
    public void save() throws Exception {
        throw new Exception("NOT IMPLEMENT");
    }

    @Override
    public void saveAndBlock() throws Exception {
        throw new Exception("NOT IMPLEMENT");
    }

    @Override
    public void setOnPermissionRequest(OnPermissionRequest onPermissionRequest) {
        this._onPermissionRequest = onPermissionRequest;
    }


    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {

        // Phones are locked to portrait, while tablets keep the default orientation.
        if (!isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs before super.onCreate and the layout, so _urlParams is ready when the start URL is
        // built below.
        initialize();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _webView = this.findViewById(R.id.md_web_view);
        WebViewInitializer.init(this, this._webView);
        // Bridges are registered before the first loadUrl so the start page sees every interface;
        // each name is recorded for removal in onDestroy.
        this.addJavaScriptToNativeBridge(new JSBridgeInitializer(this._webView, this));
        this.addJavaScriptToNativeBridge(new JSBridgeCommon(this._webView, this));
        this.addJavaScriptToNativeBridge(new JSBridgeCamera(this._webView, this));
        this.addJavaScriptToNativeBridge(new JSBridgeGallery(this._webView, this));
        this.addJavaScriptToNativeBridge(new JSBridgeBinary(this._webView, this));
        this._webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one callback is kept, so a chooser that was left unanswered is completed
                // with null first.
                if (_valueCallback != null) {
                    _valueCallback.onReceiveValue(null);
                    _valueCallback = null;
                }

                // Without storage and camera permissions the chooser is not handled; returning
                // false leaves the new callback unused.
                if (!PermissionManager.getInstance().checkPermissions(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
                    return false;
                }

                // Stored only after the permission check, so onActivityResult answers the callback
                // of this chooser.
                _valueCallback = filePathCallback;
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (captureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = FileManager.createImageFile(getContext());
                        captureIntent.putExtra("PhotoPath", _photoPath);
                    } catch (IOException ex) {
                        CrashlyticsManager.logException(ex);
                    }
                    // Without an image file the camera has nowhere to write, so the capture entry
                    // is dropped and only the picker is offered.
                    if (photoFile != null) {
                        String absolutePath = photoFile.getAbsolutePath();
                        // Kept as a file: URI string so onActivityResult can parse it directly
                        // when the camera was used.
                        _photoPath = "file:" + absolutePath;
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        captureIntent = null;
                    }
                }
                final Intent selectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                selectionIntent.setType(prepareAllowedTypes(fileChooserParams));

                // Multiple mode lets the picker return ClipData with several items.
                if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    multiple_files = true;
                    selectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                // When the camera intent is kept, it appears next to the picker as an extra
                // chooser entry.
                Intent[] intentArray;
                if (captureIntent != null) {
                    intentArray = new Intent[]{captureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, selectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, prepareTitle(fileChooserParams));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // The request code has to match the check in onActivityResult.
                startActivityForResult(chooserIntent, CallbackRequestCode.REQUEST_CHOOSE_FILE);

                return true;
            }


            private String prepareAllowedTypes(FileChooserParams fileChooserParams) {
                String allowedType = "*/*";
                String[] acceptedTypes = fileChooserParams.getAcceptTypes();
                if (acceptedTypes.length > 0 && !acceptedTypes[0].isEmpty()) {
                    allowedType = acceptedTypes[0];
                }

                return allowedType;
            }

            private CharSequence prepareTitle(FileChooserParams fileChooserParams) {
                CharSequence title;

                // Uses the title given by the page, or else the app's default chooser title
                // string.
                if (fileChooserParams.getTitle() != null) {
                    title = fileChooserParams.getTitle();
                } else {
                    title = getResources().getText(R.string.file_chooser);
                }

                return title;
            }
        });

        _webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Without storage permissions the download is not started and the page receives no
            // notice.
            if (!PermissionManager.getInstance().checkPermissions(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }

            // Clearing _externalUrl means back presses no longer walk the web view history once a
            // download starts.
            blockBackButton();
            DownloadService.downloadFile(MainActivity.this, url, userAgent, contentDisposition, mimeType);
        });
        this._webView.setWebViewClient(new CustomWebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, @Nullable String url) {
                // Only the first non-empty URL is kept; later navigations never replace it.
                if (url != null && !url.isEmpty() && _firstUrlLoaded.isEmpty()) {
                    _firstUrlLoaded = url;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The base URL gets '?' and the query from the launch extras, for example
        // 'systemId=a&typeId=2&id=5'; the values are appended as they came, without encoding.
        StringBuilder url = new StringBuilder("https://app.example");

        if (_urlParams != null) {
            url.append("?");
            url.append(_urlParams);
        }

        this._webView.loadUrl(url.toString());

        // The location manager keeps this activity as its context and casts it to Activity and
        // IActivity, so it must be the activity itself.
        UserLocationManager.getInstance().initialize(getContext());

        registerReceiver(_downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        PermissionManager.getInstance().checkAllPermissions(this);
    }


    protected void onDestroy() {
        Iterator<String> iter = _interfaceNames.listIterator();
        while (iter.hasNext()) {
            String name = iter.next();
            _webView.removeJavascriptInterface(name);
        }

        unregisterReceiver(_downloadBroadcastReceiver);
        super.onDestroy();
    }


    private void addJavaScriptToNativeBridge(@NonNull JavaScriptToNativeBridge bridge) {
        String name = bridge.getName();

        // A duplicate name is recorded only once, but the bridge is still added to the web view
        // under that name.
        if (!_interfaceNames.contains(name)) {
            _interfaceNames.add(name);
        }

        _webView.addJavascriptInterface(bridge, name);
    }


    private void blockBackButton() {
        this._externalUrl = null;
    }


    private void checkPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two request codes of PermissionManager notify the listener. An empty result array, as when a
        // request is cancelled, leaves the listener in place.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionManager.PERMISSIONS_MULTIPLE_REQUEST || requestCode == PermissionManager.PERMISSIONS_REQUEST) {
            if (grantResults.length > 0) {
                // The loop stops at the first denial: [GRANTED, DENIED] gives permissionRefuse,
                // while [GRANTED, GRANTED] gives permissionDone.
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length && allGranted; ++i) {
                    allGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (allGranted) {
                    if (_onPermissionRequest != null) {
                        try {
                            _onPermissionRequest.permissionDone();
                        } catch (Exception e) {
                            CrashlyticsManager.logException(e);
                        }
                    }
                } else {
                    if (_onPermissionRequest != null) {
                        try {
                            _onPermissionRequest.permissionRefuse();
                        } catch (Exception e) {
                            CrashlyticsManager.logException(e);
                        }
                    }
                }
                // Cleared after one notification, so each listener hears at most one result; a new
                // listener must be set before the next request.
                _onPermissionRequest = null;
            }
        }
    }


    private void initialize() {
        FirebaseMessagingManager.getInstance().logToken();

        // Only NAVIGATE_TO, or urlaction when NAVIGATE_TO is absent, becomes query parameters.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String navigateToExtra = extras.getString("NAVIGATE_TO");
            StringBuilder stringBuilder = new StringBuilder();

            if (navigateToExtra != null) {
                try {
                    JSONObject navigateTo;
                    // The literal string 'null' is treated as an empty object, which adds no
                    // parameters.
                    if (!Objects.equals(navigateToExtra, "null")) {
                        navigateTo = new JSONObject(navigateToExtra);
                    } else {
                        navigateTo = new JSONObject();
                    }

                    if (navigateTo.has("systemId")) {
                        String systemId = navigateTo.getString("systemId");
                        stringBuilder.append("systemId=");
                        stringBuilder.append(systemId);
                    }

                    // Each later key is prefixed by '&' only when something is already written, so
                    // typeId 2 and id 5 alone give 'typeId=2&id=5'.
                    if (navigateTo.has("typeId")) {
                        // getInt throws JSONException for a non-numeric value; the catch logs it
                        // and _urlParams stays unset even if earlier keys were read.
                        int typeId = navigateTo.getInt("typeId");
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("&");
                        }
                        stringBuilder.append("typeId=");
                        stringBuilder.append(typeId);
                    }

                    if (navigateTo.has("id")) {
                        int id = navigateTo.getInt("id");
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("&");
                        }
                        stringBuilder.append("id=");
                        stringBuilder.append(id);
                    }

                    // An object with none of the three keys leaves _urlParams null, so the start
                    // URL gets no '?'.
                    if (stringBuilder.length() > 0) {
                        _urlParams = stringBuilder.toString();
                    }
                } catch (JSONException e) {
                    CrashlyticsManager.logException(e);
                }

            } else {
                String urlaction = extras.getString("urlaction");

                if (urlaction != null) {
                    // For example, urlaction 'x' gives 'urlaction=x'.
                    _urlParams = stringBuilder.append("urlaction=").append(urlaction).toString();
                }
            }
        }

        // The three Roboto faces are loaded from the assets and handed to FontManager before
        // setContentView creates any view.
        AssetManager assetManager = getAssets();
        Typeface tfRobotoRegular = Typeface.createFromAsset(assetManager, "fonts/Roboto-Regular.ttf");
        Typeface tfRobotoBold = Typeface.createFromAsset(assetManager, "fonts/Roboto-Bold.ttf");
        Typeface tfRobotoItalic = Typeface.createFromAsset(assetManager, "fonts/Roboto-Italic.ttf");
        FontManager.getInstance().initialize(tfRobotoRegular, tfRobotoBold, tfRobotoItalic);

        this.setStyle();
    }


    /**
     * Returns the activity itself; FileManager and UserLocationManager receive it as their
     * context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
