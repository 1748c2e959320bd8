/*
 * Drives MainActivity's page-facing gallery and binary bridges end to end under Robolectric,
 * standing in for the gallery app, the system camera and the camera library. start() registers a
 * content provider and per-URI input streams so the bridge can read two picked cache files, and
 * counts the streams left open. Each test calls a bridge method as the page would, answers the
 * started activity or dialog, then drains the main looper with page(). It then checks, through
 * kinds() and payload(), which mobileDirect calls reached the page and what they carried.
 */
package pl.braralix.mobiledirect.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.BitmapManager;
import pl.braralix.mobiledirect.ui.MainActivity;
import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ICameraData;
import pl.zallatia.camera.util.PhotoData;
import pl.zallatia.camera.util.photoServices.PhotoProblems;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryAndBinaryBridgeTest.DecodingMediaStore.class)
public class GalleryAndBinaryBridgeTest {
    /** Names, dates and types of the files the test writes to the cache directory, as a gallery app gives them. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Maps the URI's last segment to the same-named file in the cache directory and answers
         * with a single row of its name, MIME type and modification time.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            // MatrixCursor's add by column name fills only the columns present in the projection,
            // so a caller asking for fewer columns still gets a valid row.
            cursor.newRow().add("_display_name", file.getName()).add("mime_type", getType(uri))
                    .add("last_modified", file.lastModified());
            return cursor;
        }
        @Override public String getType(Uri uri) {
            // Derives the type only from the extension at the end of the URI, jpg for blue.jpg.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Robolectric's MediaStore answers with a blank bitmap; this one decodes the entry, as the device does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Try-with-resources closes the stream, so bitmap reads through this shadow leave
            // openStreams unchanged.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    /**
     * Both URIs use the test.files authority registered in start(); their last segment names the
     * cache file that PickedFiles describes.
     */
    private final Uri red = Uri.parse("content://test.files/red.png");
    private final Uri blue = Uri.parse("content://test.files/blue.jpg");

    @Before
    public void start() throws Exception {
        // READ_EXTERNAL_STORAGE is not granted here; the gallery test relies on that to see the
        // permission request, and the dialog test grants it itself.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.md_web_view);
        // Registers PickedFiles under the authority of red and blue, so queries on those URIs
        // reach it.
        Robolectric.setupContentProvider(PickedFiles.class, "test.files");
        // Each image is written first, then a copy of its bytes is served, so what the bridge
        // reads is fixed at this point.
        serve(red, write(new File(app.getCacheDir(), "red.png"), Bitmap.CompressFormat.PNG));
        serve(blue, write(new File(app.getCacheDir(), "blue.jpg"), Bitmap.CompressFormat.JPEG));
    }

    @Test
    public void gallerySendsEachPickedFileThenClosesAndAsksForThePermissionFirst() throws Exception {
        // Takes the object the activity exposed to the page under this interface name.
        JSBridgeGallery gallery = (JSBridgeGallery) shadowOf(webView).getJavascriptInterface("mdGalleryImpl");
        gallery.openGallery(11, "{\"multiChoice\":1,\"fileType\":2}");
        // Without the read permission the call starts an activity with request code 223 and
        // requests the permission, posting nothing to the page.
        assertEquals(223, shadowActivity.getNextStartedActivityForResult().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Arrays.asList(), page());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Same options again, now with the permission granted; the chooser carries the real pick
        // intent in EXTRA_INTENT.
        gallery.openGallery(11, "{\"multiChoice\":1,\"fileType\":2}");
        ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(101, chooser.requestCode);
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Hands back both picked URIs as ClipData, as a multi-select gallery does.
        shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, picks(red, blue));
        List<String> scripts = page();
        // Each file goes out on a callback that is kept, then one result closes the call and the
        // callback is unregistered.
        assertEquals(Arrays.asList("keep 11 gallery_add", "keep 11 gallery_add", "result 11 gallery_close", "unregister 11"), kinds(scripts));
        assertPicked(payload(scripts.get(0)), "red", "png", "image/png");
        assertPicked(payload(scripts.get(1)), "blue", "jpg", "image/jpeg");
        // Every stream the bridge opened on the served URIs was closed again.
        assertEquals(0, openStreams);

        // Options given as the text null fall back to any type and single choice.
        gallery.openGallery(12, "null");
        chooser = shadowActivity.getNextStartedActivityForResult();
        pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A cancelled pick still closes and unregisters callback 12.
        shadowActivity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("result 12 gallery_close", "unregister 12"), kinds(page()));
    }

    @Test
    public void binaryValueDialogAddsFromGalleryCancelsAndCloses() throws Exception {
        // Granted up front so the gallery button goes straight to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JSBridgeBinary binary = (JSBridgeBinary) shadowOf(webView).getJavascriptInterface("mdBinaryImpl");
        binary.getBinaryValue(21, "null", "{\"multiChoice\":1}");
        // The call shows a dialog, found by its title text, before anything is started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && button(R.string.alert_dialog_title) != null);
        button(R.string.add_from_gallery).performClick();
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, picks(red, blue));
        List<String> scripts = page();
        // Same sequence as the gallery bridge, but with the file_add and close notification types.
        assertEquals(Arrays.asList("keep 21 file_add", "keep 21 file_add", "result 21 close", "unregister 21"), kinds(scripts));
        assertPicked(payload(scripts.get(1)), "blue", "jpg", "image/jpeg");
        assertEquals(0, openStreams);
        // Handling the result dismissed the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        binary.getBinaryValue(22, "null", "null");
        button(R.string.add_from_gallery).performClick();
        chooser = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("result 22 close", "unregister 22"), kinds(page()));

        // The close button dismisses the dialog without starting an activity or notifying the
        // page, so callback 23 gets neither a result nor an unregister.
        binary.getBinaryValue(23, "null", "null");
        button(R.string.close_dialog).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowActivity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList(), page());
    }

    @Test
    public void binaryValueTakesAPictureWithTheSystemCamera() throws Exception {
        JSBridgeBinary binary = (JSBridgeBinary) shadowOf(webView).getJavascriptInterface("mdBinaryImpl");
        // cameraType 1 selects the system camera and pictureMaximumResolution caps the picture's
        // longer side.
        binary.getBinaryValue(31, "{\"cameraType\":1,\"pictureMaximumResolution\":100}", "null");
        button(R.string.take_picture).performClick();
        ShadowActivity.IntentForResult capture = shadowActivity.getNextStartedActivityForResult();
        // Compares action and request code in one string: the capture intent must carry
        // ACTION_IMAGE_CAPTURE and request code 200.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + 200, capture.intent.getAction() + capture.requestCode);
        // The camera app writes its picture, taken turned by 90 degrees, into the MediaStore entry it was given.
        File taken = write(new File(app.getCacheDir(), "taken.jpg"), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(taken);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The bridge reads the picture back from the EXTRA_OUTPUT URI it passed, so that URI is
        // given the file's bytes.
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        serve(entry, taken);
        shadowActivity.receiveResult(capture.intent, Activity.RESULT_OK, null);
        List<String> scripts = page();
        // Unlike the gallery paths, no unregister call follows the close result here.
        assertEquals(Arrays.asList("keep 31 file_add", "result 31 close"), kinds(scripts));
        JSONObject picture = payload(scripts.get(0));
        Bitmap sent = BitmapManager.base64StringToBitmap(picture.getString("picture"));
        // 300x200 resized to at most 100, then turned upright (Robolectric's rotated pixels are blank).
        assertEquals("67x100", sent.getWidth() + "x" + sent.getHeight());
        // The type comes out upper case here, while picked files keep the lower-case extension.
        assertEquals("JPG", picture.getJSONObject("fileInfo").getString("fileType"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The MediaStore entry handed to the camera is deleted once the picture is sent.
        assertEquals(Arrays.asList(entry), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    @Test
    public void binaryValueTakesAPictureWithTheCameraLibrary() throws Exception {
        JSBridgeBinary binary = (JSBridgeBinary) shadowOf(webView).getJavascriptInterface("mdBinaryImpl");
        // cameraType 2 launches the camera library's activity instead of the system camera.
        binary.getBinaryValue(41, "{\"cameraType\":2}", "null");
        button(R.string.take_picture).performClick();
        ShadowActivity.IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        // Class name, request code 200 and photo mode 0 joined in one string.
        assertEquals("pl.zallatia.camera.ui.CameraActivity 200 0", camera.intent.getComponent().getClassName() + " "
                + camera.requestCode + " " + camera.intent.getIntExtra("CAMERA_PHOTO_MODE", -1));
        assertEquals(2, ((CameraProperties) camera.intent.getParcelableExtra("CAMERA_PROPERTIES")).getCameraType());
        assertTrue(camera.intent.getParcelableExtra("CAMERA_DATA") instanceof ICameraData);
        // The library writes the photo to EXTRA_OUTPUT and reports it, then ends the session.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(photo, Bitmap.CompressFormat.JPEG);
        // Action 2 yields one file_add whose picture is the base64 data URL of the file's bytes;
        // action 101 posts nothing.
        broadcast(2, photo);
        broadcast(101, photo);
        List<String> scripts = page();
        assertEquals(Arrays.asList("keep 41 file_add"), kinds(scripts));
        assertEquals(BitmapManager.byteToBase64String("jpg", Files.readAllBytes(photo.toPath())), payload(scripts.get(0)).getString("picture"));

        // The activity result closes the call and deletes the photo file; a later photo broadcast
        // posts nothing.
        shadowActivity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 41 close"), kinds(page()));
        assertFalse(photo.exists());
        broadcast(2, photo);
        assertEquals(Arrays.asList(), page());
    }

    /**
     * Sends the camera library's local broadcast with an action code and a PhotoData holding the
     * photo's path; the bridge must be listening on the same LocalBroadcastManager.
     */
    private void broadcast(int action, File photo) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("pl.zallatia.camera.intent.action.APP_RECEIVER")
                .putExtra("CAMERA_ACTION", action)
                .putExtra("PHOTO_DATA", new PhotoData(0, 0, photo.getPath(), null, 0, 0, 100, new PhotoProblems(), null)));
    }

    /**
     * Writes a 300x200 solid blue bitmap at quality 100 in the given format; the system camera
     * test's 67x100 expectation depends on this size.
     */
    static File write(File file, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Streams handed out by serve and not closed yet. */
    private int openStreams;

    private void serve(Uri uri, File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Every openInputStream on uri gets a fresh stream over the same bytes, counting up on
        // open and down on each close.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            openStreams++;
            return new ByteArrayInputStream(bytes) {
                @Override public void close() { openStreams--; }
            };
        });
    }

    private Intent picks(Uri... uris) {
        // The first URI seeds the ClipData and the rest are added as items, so at least one URI is
        // required.
        ClipData clip = ClipData.newRawUri("picked", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private void assertPicked(JSONObject json, String name, String type, String mime) throws Exception {
        // Expects the file as an unwrapped base64 data URL of the original bytes, its name without
        // extension and the extension as fileType; for blue that is data:image/jpeg;base64,...,
        // blue and jpg.
        byte[] bytes = Files.readAllBytes(new File(app.getCacheDir(), name + "." + type).toPath());
        assertEquals("data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), json.getString("file"));
        assertEquals(name, json.getJSONObject("fileInfo").getString("name"));
        assertEquals(type, json.getJSONObject("fileInfo").getString("fileType"));
    }

    private View button(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the latest dialog's view tree for the string resource's text and returns the
        // first match, or null when none is shown.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<String> page() {
        return page(webView);
    }

    /** Runs the posted scripts one by one and returns each that the helper evaluated in the page. */
    static List<String> page(WebView webView) {
        List<String> scripts = new ArrayList<>();
        // Remembers what was evaluated before this call, so an older script is not reported again.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Runs tasks one at a time because each evaluation overwrites the last-evaluated value;
        // idling the whole looper at once would keep only the final script.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadowOf(webView).getLastEvaluatedJavascript();
            // Reference comparison: a script counts when a task leaves a different string as the
            // last evaluated one.
            if (now != last) {
                scripts.add(last = now);
            }
        }
        return scripts;
    }

    static List<String> kinds(List<String> scripts) throws Exception {
        List<String> kinds = new ArrayList<>();
        for (String script : scripts) {
            // Turns javascript:mobileDirect.onFunctionResultWithoutUnregisterCallback(11,... into
            // keep 11; the longest name is replaced first, because replacing onFunctionResult
            // first would leave resultWithoutUnregisterCallback.
            String call = script.replaceFirst("javascript:mobileDirect\\.(\\w+)\\((\\d+).*", "$1 $2").replace("onFunctionResultWithoutUnregisterCallback", "keep")
                    .replace("onFunctionResult", "result").replace("unregisterCallback", "unregister");
            // Only calls with a comma carry a payload, whose notificationType is appended, as in
            // keep 11 gallery_add; the unregister call has none and stays unregister 11.
            kinds.add(script.contains(",") ? call + " " + payload(script).getString("notificationType") : call);
        }
        return kinds;
    }

    static JSONObject payload(String script) throws Exception {
        // The text after the first comma starts with a JSON string literal, which nextValue reads
        // and unescapes; that string is itself the JSON object returned.
        return new JSONObject((String) new JSONTokener(script.substring(script.indexOf(',') + 1)).nextValue());
    }
}
