/*
 * Drives the page's camera bridge end to end under Robolectric: each test calls openCamera on the
 * mdCameraImpl object of a real MainActivity, then plays each started screen by hand. The camera,
 * review and gallery screens are built from the intents they were started with, and their
 * lifecycles are stepped so that the returning screen comes back before the leaving one is torn
 * down. Scripts evaluated in the WebView are gathered into heard and the library's local
 * broadcasts into actions. The page() and actions() helpers drain these lists, so each assertion
 * sees only what happened since the last one. The process-wide PhotoHolder carries shot bitmaps
 * between the fake camera device and the library, and several tests check that the cameraTempFiles
 * directory is empty once a camera has closed.
 */
package pl.braralix.mobiledirect.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.braralix.mobiledirect.html.GalleryAndBinaryBridgeTest.kinds;
import static pl.braralix.mobiledirect.html.GalleryAndBinaryBridgeTest.payload;
import static pl.braralix.mobiledirect.html.GalleryAndBinaryBridgeTest.write;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.BitmapManager;
import pl.braralix.mobiledirect.ui.MainActivity;
import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ICameraData;
import pl.zallatia.camera.ICameraFragment;
import pl.zallatia.camera.ui.CameraActivity;
import pl.zallatia.camera.ui.GalleryActivity;
import pl.zallatia.camera.ui.PhotoReviewActivity;
import pl.zallatia.camera.ui.TestCamera;
import pl.zallatia.camera.ui.gallery.CameraGalleryView;
import pl.zallatia.camera.util.PhotoHolder;

/** The page's mdCameraImpl.openCamera: the system camera, and the camera library driven through its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryAndBinaryBridgeTest.DecodingMediaStore.class)
public class CameraBridgeTest {
    /**
     * The library's shutter button. A long press on it is handled only in test mode, where it
     * picks an image; otherwise performLongClick returns false.
     */
    private static final int SHUTTER = pl.zallatia.camera.R.id.shutterButton;
    /**
     * Written into the EXIF of every shot, so the auto-accept case can check that the written file
     * keeps the capture time.
     */
    private static final String SHOT_AT = "2026:12:12 10:00:00";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for the whole process, shared with the camera library. shoot() puts its bitmaps
     * here, and preloaded pictures show up in its photo count.
     */
    private final PhotoHolder holder = PhotoHolder.Companion.getINSTANCE();
    /**
     * Holds files the app keeps while a camera runs; the tests assert that it is empty after a
     * call closes.
     */
    private final File temp = new File(app.getFilesDir(), "cameraTempFiles");
    private ShadowActivity page;
    private WebView webView;
    private JSBridgeCamera bridge;
    /**
     * The camera request started by the page's activity. run() builds the camera from its intent,
     * and close() hands the camera's result back against it.
     */
    private ShadowActivity.IntentForResult started;
    private ActivityController<CameraActivity> camera;
    /**
     * Scripts gathered by idle() that page() has not yet handed out.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * CAMERA_ACTION values from the library's broadcasts, -1 when the extra is missing; actions()
     * drains this list.
     */
    private final List<Integer> actions = new ArrayList<>();
    /** Hears what the library tells its host, as the app's CameraReceiver does. */
    private final BroadcastReceiver library = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getIntExtra("CAMERA_ACTION", -1));
        }
    };

    @Before
    public void start() {
        // These permissions are granted before MainActivity is set up, so the activity starts with
        // them already held.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(activity);
        webView = activity.findViewById(R.id.md_web_view);
        // The same object the page calls as mdCameraImpl, so a call on it here stands for a call
        // from the page.
        bridge = (JSBridgeCamera) shadowOf(webView).getJavascriptInterface("mdCameraImpl");
        // An intent filter matches only when every category of the intent is in the filter, so the
        // default category is added next to the library's action.
        IntentFilter filter = new IntentFilter("pl.zallatia.camera.intent.action.APP_RECEIVER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(library, filter);
    }

    @After
    public void leaveNoCameraBehind() {
        // Unregistered so that this test's receiver does not outlive it in the shared broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(library);
        // PhotoHolder is one for the process: a camera left open would hear the next test's photos.
        if (camera != null && !camera.get().isDestroyed()) {
            camera.destroy();
        }
    }

    @Test
    public void systemCameraSendsTheResizedUprightPictureAtItsQualityAndDeletesTheEntry() throws Exception {
        // The camera app writes its picture, taken turned by 90, then 180 degrees, into the MediaStore entry it was given.
        File taken = write(new File(app.getCacheDir(), "taken.jpg"), Bitmap.CompressFormat.JPEG);
        // The same file is tagged again on each pass, so the second shot carries only the 180
        // degree orientation.
        ExifInterface exif = new ExifInterface(taken);
        int[] lengths = new int[2];
        for (int i = 0; i < 2; i++) {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(i == 0 ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_180));
            exif.saveAttributes();
            // Request 61 asks for quality 100 and request 62 for quality 10. Both cap the longer
            // side at 100 pixels.
            bridge.openCamera(61 + i, "{\"cameraType\":1,\"pictureMaximumResolution\":100,\"pictureQualityCoefficient\":"
                    + (100 - 90 * i) + "}", null);
            ShadowActivity.IntentForResult capture = page.getNextStartedActivityForResult();
            // Action and request code are checked together as one string: the capture action
            // followed by 200.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + 200, capture.intent.getAction() + capture.requestCode);
            // The MediaStore entry the app created for the camera app to write into.
            Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera app's write is played by making the entry read back as the tagged file's
            // bytes.
            serve(entry, taken);
            page.receiveResult(capture.intent, Activity.RESULT_OK, null);
            List<String> scripts = page();
            // Two scripts for this request id: picture_add, then camera_close.
            assertEquals(Arrays.asList("keep " + (61 + i) + " picture_add", "result " + (61 + i) + " camera_close"), kinds(scripts));
            JSONObject picture = payload(scripts.get(0));
            assertEquals(0, picture.getInt("pictureIndex"));
            // 300x200 resized to at most 100, then turned upright.
            Bitmap sent = BitmapManager.base64StringToBitmap(picture.getString("picture"));
            // 300x200 scaled to a longer side of 100 gives 100x67. Turned by 90 degrees it becomes
            // 67x100; turned by 180 degrees it stays 100x67.
            assertEquals(i == 0 ? "67x100" : "100x67", sent.getWidth() + "x" + sent.getHeight());
            lengths[i] = picture.getString("picture").length();
            // The entry is deleted once its picture has been read; it is the i-th deletion in this
            // test.
            assertEquals(entry, shadowOf(app.getContentResolver()).getDeletedUris().get(i));
            assertEquals(0, temp.list().length);
        }
        // For the same picture, quality 10 must give a shorter base64 string than quality 100.
        assertTrue(lengths[1] < lengths[0]);

        // A cancelled capture sends no picture, but it still closes the call and deletes its
        // entry, the third deletion here.
        bridge.openCamera(63, "{\"cameraType\":1}", null);
        ShadowActivity.IntentForResult capture = page.getNextStartedActivityForResult();
        page.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("result 63 camera_close"), kinds(page()));
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(app.getContentResolver()).getDeletedUris().get(2));
    }

    @Test
    public void libraryCameraPreloadsThePagesPicturesReportsNewOnesAndCloses() throws Exception {
        // Entries without an index or a picture are skipped.
        String pictures = "[{\"index\":0,\"picture\":\"" + base64(Color.RED) + "\"},{\"index\":1},{\"picture\":\""
                + base64(Color.RED) + "\"},{\"index\":1,\"picture\":\"\"},{\"index\":1,\"picture\":\"" + base64(Color.GREEN) + "\"}]";
        // Of the five entries, only index 0 (red) and the last index-1 entry (green) are kept, so
        // the holder has two photos with green at index 1.
        CameraActivity activity = open(71, "{\"cameraType\":2,\"multiplicationMode\":1,\"autoAccept\":1}", pictures);
        // Request code and CAMERA_PHOTO_MODE are summed, 201 + 1, so one assertion checks both.
        assertEquals(201 + 1, started.requestCode + started.intent.getIntExtra("CAMERA_PHOTO_MODE", -1));
        assertEquals(2, holder.photosCount());
        assertEquals(Color.GREEN, tone(holder.getPhoto(1).getPixel(5, 5)));
        // Preloading sends nothing to the page.
        assertEquals(Arrays.asList(), page());

        shoot(Color.BLUE);
        List<String> scripts = page();
        assertEquals(Arrays.asList("keep 71 picture_add"), kinds(scripts));
        // The new photo follows the two preloaded ones, so its index is 2.
        assertEquals(2, payload(scripts.get(0)).getInt("pictureIndex"));
        assertEquals(Color.BLUE, tone(picture(scripts.get(0))));

        activity.findViewById(pl.zallatia.camera.R.id.finishButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        close();
        // The broadcasts heard, in order, from opening the camera to finishing it.
        assertEquals(Arrays.asList(107, 2, 101), actions());
        assertEquals(Arrays.asList("result 71 camera_close"), kinds(page()));
        assertEquals(0, temp.list().length);
    }

    @Test
    public void singlePhotoIsReviewedOrAutoAcceptedAndWrittenAtTheOutputOrCancelledWithBack() throws Exception {
        CameraActivity activity = open(51, "{\"cameraType\":2}", null);
        // The file behind the output Uri the app gave the camera. It must hold the accepted photo,
        // and it is gone by the time the call closes.
        File output = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Outside test mode, a long press on the shutter is not handled.
        assertFalse(activity.findViewById(SHUTTER).performLongClick());
        shoot(Color.RED);
        // A retaken photo reaches neither the page nor the result.
        review(false);
        assertEquals(Arrays.asList(), page());
        shoot(Color.BLUE);
        review(true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result points at the output file, which holds the accepted blue photo.
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
        assertEquals(Color.BLUE, tone(BitmapFactory.decodeFile(output.getPath()).getPixel(5, 5)));
        List<String> scripts = page();
        assertEquals(Arrays.asList("keep 51 picture_add"), kinds(scripts));
        assertEquals(0, payload(scripts.get(0)).getInt("pictureIndex"));
        assertEquals(Color.BLUE, tone(picture(scripts.get(0))));
        close();
        assertEquals(Arrays.asList(107, 2, 101), actions());
        assertEquals(Arrays.asList("result 51 camera_close"), kinds(page()));
        assertFalse(output.exists());

        // With autoAccept the shot goes straight to the page and into the result, and no review
        // screen is started.
        activity = open(52, "{\"cameraType\":2,\"autoAccept\":1}", null);
        shoot(Color.GREEN);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        scripts = page();
        assertEquals(Arrays.asList("keep 52 picture_add"), kinds(scripts));
        assertEquals(Color.GREEN, tone(picture(scripts.get(0))));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String written = shadowOf(activity).getResultIntent().getData().getPath();
        // The EXIF attributes set in shoot() survive into the written file.
        assertEquals(SHOT_AT, new ExifInterface(written).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        close();
        assertEquals(Arrays.asList(107, 2, 101), actions());
        assertEquals(Arrays.asList("result 52 camera_close"), kinds(page()));

        // Back with no photo cancels the call, and the broadcasts end in 100 instead of 2 and 101.
        activity = open(53, "{\"cameraType\":2}", null);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        close();
        assertEquals(Arrays.asList(107, 100), actions());
        assertEquals(Arrays.asList("result 53 camera_close"), kinds(page()));
    }

    @Test
    public void multiPhotoGalleryDeletesAndRetakesStopsAtTheMaximumAndFinishesOrCancels() throws Exception {
        // Deleting is allowed here. limit(3) must come between ask and run, because it edits the
        // intent that run() builds the camera from.
        ask(81, "{\"cameraType\":2,\"multiplicationMode\":1,\"canDeletePhoto\":1}", null);
        limit(3);
        CameraActivity activity = run();
        shoot(Color.RED);
        review(true);
        shoot(Color.GREEN);
        review(true);
        assertEquals(Arrays.asList("keep 81 picture_add", "keep 81 picture_add"), kinds(page()));

        ActivityController<GalleryActivity> gallery = gallery();
        CameraGalleryView photos = gallery.get().findViewById(pl.zallatia.camera.R.id.galleryView);
        // Photo 0 is the red one; the gallery shows it large before it is deleted.
        photos.getCameraImageView(0).performClick();
        ImageView shown = gallery.get().findViewById(pl.zallatia.camera.R.id.photoView);
        assertEquals(Color.RED, tone(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5)));
        gallery.get().findViewById(pl.zallatia.camera.R.id.deleteButton).performClick();
        List<String> scripts = page();
        assertEquals(Arrays.asList("keep 81 picture_delete"), kinds(scripts));
        // Red was at index 0.
        assertEquals(0, payload(scripts.get(0)).getInt("pictureIndex"));
        leave(gallery, pl.zallatia.camera.R.id.retakeButton);

        shoot(Color.BLUE);
        review(true);
        shoot(Color.YELLOW);
        review(true);
        scripts = page();
        // After leaving by retake, the next scripts open with one more delete at index 0, then two
        // adds; blue and yellow take indices 0 and 1.
        assertEquals(Arrays.asList("keep 81 picture_delete", "keep 81 picture_add", "keep 81 picture_add"), kinds(scripts));
        assertEquals(Color.BLUE, tone(picture(scripts.get(1))));
        assertEquals("0 0 1", payload(scripts.get(0)).getInt("pictureIndex") + " "
                + payload(scripts.get(1)).getInt("pictureIndex") + " " + payload(scripts.get(2)).getInt("pictureIndex"));

        // Cyan makes three photos, the limit set above. An info dialog appears and the shutter is
        // disabled.
        shoot(Color.CYAN);
        review(true);
        dialogButton(activity, "info_dialog", pl.zallatia.camera.R.id.okButton).performClick();
        assertFalse(activity.findViewById(SHUTTER).isEnabled());
        activity.findViewById(pl.zallatia.camera.R.id.finishButton).performClick();
        // Finishing sends only the cyan photo's add, while the result carries all three photos.
        assertEquals(Arrays.asList("keep 81 picture_add"), kinds(page()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ICameraData data = shadowOf(activity).getResultIntent().getParcelableExtra("CAMERA_DATA");
        assertEquals(3, data.getPhotoDataCollection().size());
        close();
        assertEquals(Arrays.asList(107, 2, 2, 3, 3, 2, 2, 2, 101), actions());
        assertEquals(Arrays.asList("result 81 camera_close"), kinds(page()));

        // With a limit of one, the first auto-accepted shot reaches the limit at once.
        // canDeletePhoto 0 hides the gallery's delete button.
        ask(82, "{\"cameraType\":2,\"multiplicationMode\":1,\"canDeletePhoto\":0,\"autoAccept\":1}", null);
        limit(1);
        activity = run();
        shoot(Color.RED);
        dialogButton(activity, "info_dialog", pl.zallatia.camera.R.id.okButton).performClick();
        assertFalse(activity.findViewById(SHUTTER).isEnabled());
        assertEquals(Arrays.asList("keep 82 picture_add"), kinds(page()));
        gallery = gallery();
        assertFalse(gallery.get().findViewById(pl.zallatia.camera.R.id.deleteButton).isShown());
        leave(gallery, pl.zallatia.camera.R.id.retakeButton);
        // Back opens the cancel dialog, and its accept button ends the call with RESULT_CANCELED.
        activity.onBackPressed();
        dialogButton(activity, "cancel_dialog", pl.zallatia.camera.R.id.acceptButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        close();
        assertEquals(Arrays.asList(107, 2, 100), actions());
        assertEquals(Arrays.asList("result 82 camera_close"), kinds(page()));

        // The retake left undone does not keep the next camera's gallery shut.
        activity = open(83, "{\"cameraType\":2,\"multiplicationMode\":1}", "[{\"index\":0,\"picture\":\"" + base64(Color.RED) + "\"}]");
        // gallery() itself asserts that the gallery opened, so this line fails if the earlier
        // retake still blocked it.
        leave(gallery(), pl.zallatia.camera.R.id.backButton);
        activity.onBackPressed();
        dialogButton(activity, "cancel_dialog", pl.zallatia.camera.R.id.acceptButton).performClick();
        close();
    }

    @Test
    public void testModeLongPressPicksImagesThatGoThroughTheCapturePipeline() throws Exception {
        ask(91, "{\"cameraType\":2,\"multiplicationMode\":1,\"pictureMaximumResolution\":100}", null);
        // Set on the started intent before run(), so the camera is built in test mode.
        started.intent.putExtra("TEST_MODE", true);
        run();
        File turned = write(new File(app.getCacheDir(), "turned.jpg"), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(turned);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The rotated JPEG goes through the same path as a shot: 300x200 is scaled to 100x67, then
        // turned upright to 67x100.
        pick(turned);
        review(true);
        // A PNG with no orientation stays 100x67 and keeps its colour at pixel (5, 5).
        pick(write(new File(app.getCacheDir(), "flat.png"), Bitmap.CompressFormat.PNG));
        review(true);
        List<String> scripts = page();
        assertEquals(Arrays.asList("keep 91 picture_add", "keep 91 picture_add"), kinds(scripts));
        Bitmap first = BitmapManager.base64StringToBitmap(payload(scripts.get(0)).getString("picture"));
        Bitmap second = BitmapManager.base64StringToBitmap(payload(scripts.get(1)).getString("picture"));
        assertEquals("67x100 100x67", first.getWidth() + "x" + first.getHeight() + " " + second.getWidth() + "x" + second.getHeight());
        assertEquals(Color.BLUE, tone(second.getPixel(5, 5)));
        camera.get().findViewById(pl.zallatia.camera.R.id.finishButton).performClick();
        close();
        assertEquals(Arrays.asList("result 91 camera_close"), kinds(page()));
    }

    /** Runs what is posted, keeping the scripts that reach the page (a screen's start or stop would run them unseen). */
    private void idle() {
        heard.addAll(GalleryAndBinaryBridgeTest.page(webView));
    }

    /** The scripts that the page has received since it was last asked. */
    private List<String> page() {
        // Gathers anything still pending first, then hands over the whole backlog and clears it.
        idle();
        List<String> scripts = new ArrayList<>(heard);
        heard.clear();
        return scripts;
    }

    /** The library's broadcasts since it was last asked. */
    private List<Integer> actions() {
        // Copied, then cleared, so the next call sees only broadcasts that arrive after this one.
        List<Integer> heard = new ArrayList<>(actions);
        actions.clear();
        return heard;
    }

    /**
     * Shorthand for ask then run, for tests that change nothing in the intent between the two.
     */
    private CameraActivity open(int id, String props, String pictures) {
        ask(id, props, pictures);
        return run();
    }

    /** The page asks for the camera; the app starts it. */
    private void ask(int id, String props, String pictures) {
        bridge.openCamera(id, props, pictures);
        // The page's activity started the camera for a result. That request is kept for run(),
        // limit() and close().
        started = page.getNextStartedActivityForResult();
    }

    /** The page has no setting for the maximum number of photos; another host of the library gives it. */
    private void limit(int photos) {
        // The properties the app put in the intent are read, their maximum is changed, and they
        // are put back so the intent carries the new maximum.
        CameraProperties properties = started.intent.getParcelableExtra("CAMERA_PROPERTIES");
        properties.setMaxPhotosCount(photos);
        started.intent.putExtra("CAMERA_PROPERTIES", properties);
    }

    /** The camera runs with the intent that the app started it with. */
    private CameraActivity run() {
        // setup() takes the camera through create, start and resume, so its views and fragments
        // are ready for the helpers.
        camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        return camera.get();
    }

    /** The camera device hands a picture over as CameraController2 does. */
    private void shoot(int color) {
        // A 40x30 bitmap of one colour; tone() later reads it back at pixel (5, 5).
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        // The holder gets the bitmap and its EXIF before the listener is called.
        holder.setTakenPhoto(photo);
        holder.setTakenPhotoExifAttributes(Collections.singletonMap(ExifInterface.TAG_DATETIME_ORIGINAL, SHOT_AT));
        ICameraFragment fragment = (ICameraFragment) camera.get().getSupportFragmentManager()
                .findFragmentById(pl.zallatia.camera.R.id.previewContainer);
        fragment.getAfterPictureTakenListener().afterPictureTaken(photo);
        // Lets the work queued under PhotoAddBackground run before the test goes on.
        TestCamera.idle("PhotoAddBackground");
    }

    /** Test mode: a long press on the shutter picks an image from the device's pictures. */
    private void pick(File image) throws Exception {
        assertTrue(camera.get().findViewById(SHUTTER).performLongClick());
        ShadowActivity.IntentForResult pick = shadowOf(camera.get()).getNextStartedActivityForResult();
        // The pick action and request code 1002 are checked together as one string.
        assertEquals(Intent.ACTION_PICK + 1002, pick.intent.getAction() + pick.requestCode);
        // A media Uri named after the file, which serve() makes readable as the file's bytes.
        Uri uri = Uri.parse("content://media/external/images/media/" + image.getName());
        serve(uri, image);
        // Scripts are gathered before the camera stops, then the camera goes to the background
        // while the picker is up.
        idle();
        camera.pause().stop();
        back(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The review screen that the camera opened over itself: accepted or retaken. */
    private void review(boolean accept) {
        // The review screen the camera started for a result.
        ShadowActivity.IntentForResult next = shadowOf(camera.get()).getNextStartedActivityForResult();
        idle();
        camera.pause().stop();
        // The review screen is built from the very intent the camera started.
        ActivityController<PhotoReviewActivity> review = Robolectric.buildActivity(PhotoReviewActivity.class, next.intent).setup();
        review.get().findViewById(accept ? pl.zallatia.camera.R.id.acceptButton : pl.zallatia.camera.R.id.retakeButton).performClick();
        TestCamera.idle("PhotoAddBackground");
        // Both buttons must finish the review screen.
        assertTrue(review.get().isFinishing());
        // Its result code and data are handed back to the camera under the same request.
        back(next.intent, shadowOf(review.get()).getResultCode(), shadowOf(review.get()).getResultIntent());
        review.pause().stop().destroy();
    }

    /** The camera comes back to the front with the result of the screen it started. */
    private void back(Intent request, int resultCode, Intent data) {
        idle();
        // restart() runs onRestart and onStart, so the result arrives while the camera is started
        // but not yet resumed, as on a real return.
        camera.restart();
        shadowOf(camera.get()).receiveResult(request, resultCode, data);
        idle();
        camera.resume().postResume();
    }

    /** A tap on the last photo opens the gallery screen over the camera. */
    private ActivityController<GalleryActivity> gallery() {
        // Cleared so that the next started activity is the one this tap starts.
        shadowOf(camera.get()).clearNextStartedActivities();
        camera.get().findViewById(pl.zallatia.camera.R.id.lastPhotoView).performClick();
        Intent intent = shadowOf(camera.get()).getNextStartedActivity();
        // A tap that starts nothing fails on this assertion rather than with a
        // NullPointerException.
        assertEquals(GalleryActivity.class.getName(), intent == null ? null : intent.getComponent().getClassName());
        idle();
        // The camera goes to the background before the gallery is built over it.
        camera.pause().stop();
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup();
    }

    /** A button of the gallery screen closes it, and the camera comes back. */
    private void leave(ActivityController<GalleryActivity> gallery, int button) {
        gallery.get().findViewById(button).performClick();
        assertTrue(gallery.get().isFinishing());
        idle();
        // The leaving gallery pauses, then the camera comes back to the front; only after that is
        // the gallery stopped and destroyed.
        gallery.pause();
        camera.restart().resume().postResume();
        gallery.stop().destroy();
    }

    /** The camera has finished: its result goes back to the page's activity and it is destroyed. */
    private void close() {
        // The camera must have finished itself; close() only delivers the result it left.
        assertTrue(camera.get().isFinishing());
        idle();
        // The page's activity receives the camera's result under the request it started, and that
        // produces the camera_close script the tests expect.
        page.receiveResult(started.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        idle();
        camera.pause().stop().destroy();
    }

    private View dialogButton(CameraActivity activity, String tag, int id) {
        idle();
        // idle() first runs anything posted, so a dialog shown from a post is already in the
        // fragment manager when it is looked up by tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(id);
    }

    private void serve(Uri uri, File file) throws Exception {
        // The bytes are read once. The supplier makes a new stream on every open, so the Uri can
        // be read more than once.
        byte[] bytes = Files.readAllBytes(file.toPath());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    }

    /**
     * A 40x30 one-colour picture as the page would send it, JPEG-encoded by the app's
     * BitmapManager.
     */
    private static String base64(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return BitmapManager.bitmapToBase64String("jpg", bitmap);
    }

    /**
     * Decodes a script's picture and reads the same pixel (5, 5) that the other checks use.
     */
    private static int picture(String script) throws Exception {
        return BitmapManager.base64StringToBitmap(payload(script).getString("picture")).getPixel(5, 5);
    }

    /** A JPEG's colour, each channel rounded to off or full. */
    private static int tone(int pixel) {
        // Each channel becomes 0 or 255: 250 gives round(0.98) = 1, so 255, and 6 gives 0. Pure
        // colours therefore compare exactly despite JPEG loss.
        return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255,
                Math.round(Color.blue(pixel) / 255f) * 255);
    }
}
