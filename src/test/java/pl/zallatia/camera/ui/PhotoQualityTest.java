/*
 * Checks how CameraActivity's photo quality check treats pictures under the page's validation
 * modes and thresholds. Pictures are picked rather than taken: pick registers a PNG under a fresh
 * content URI and answers the picker that a long press on the shutter starts. analyse then moves
 * the clock on and waits for the analysis threads, after which the shared PhotoHolder and the
 * codes the CameraHost heard are checked. Four built bitmaps, sharp, dark, bright and blurred,
 * each cross one of the usual thresholds 50, 205 and 40, or none. Review flows build
 * PhotoReviewActivity from the intent the camera started and pass its result back by hand.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.R;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.ui.gallery.CameraGalleryView;
import pl.zallatia.camera.ui.gallery.SceneHelperAdapter;
import pl.zallatia.camera.util.PhotoData;
import pl.zallatia.camera.util.PhotoHolder;
import pl.zallatia.camera.util.PhotoStatus;
import pl.zallatia.camera.util.photoServices.PhotoProblems;
import pl.zallatia.camera.util.photoServices.PhotoQualityManager;
import pl.zallatia.camera.util.photoServices.QualityWarning;

/** Photo quality (C4): each added photo checked against the page's thresholds, by validation mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the check turns the photo grey through a colour filter
public class PhotoQualityTest {
    private static final int WARNING = 1, BLOCK = 2, NONE = 3; // as HTMLHelperCamera maps the page's validationMethod
    private final CameraHost host = new CameraHost();
    /**
     * The holder is the process-wide instance; each start through the host closes the activity
     * before it.
     */
    private final PhotoHolder holder = PhotoHolder.Companion.getINSTANCE();
    /**
     * Sharp's greys 70 and 180 lie between the underexposure 50 and overexposure 205 the tests
     * use, dark's 0 and 30 lie below 50, and bright's 215 and 255 lie above 205.
     */
    private final Bitmap sharp = stripes(70, 180), dark = stripes(0, 30), bright = stripes(215, 255);
    /**
     * Defaults read by start; a test changes them before calling it.
     */
    private int autoAccept = 1, photoMode = CameraProperties.PHOTO_MODE_MULTI;
    /**
     * Shrinking 16 times to 25 by 19 averages the one-pixel columns away, and scaling back to 400
     * by 300 leaves a smooth image with sharp's overall greys but none of its fine detail.
     */
    private final Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 25, 19, true), 400, 300, true);

    @After
    public void tearDown() {
        host.release();
    }

    /** Multi (or the chosen) photo mode in the library's test mode, with the page's validation mode and thresholds (-1: off). */
    private CameraActivity start(int validation, int underexposure, int overexposure, int blur) {
        CameraProperties properties = new CameraProperties(photoMode);
        properties.setValidationPhotosMode(validation);
        properties.setThresholdUnderexposureOfPicture(underexposure);
        properties.setThresholdOverexposedOfPicture(overexposure);
        properties.setThresholdBlurOfPicture(blur);
        properties.setAutoAcceptPhoto(autoAccept);
        // TEST_MODE lets a long press on the shutter pick a picture instead of taking one.
        return host.start(host.intent(photoMode, properties, new CameraData(1)).putExtra("TEST_MODE", true));
    }

    /** Columns one pixel wide, alternating between the two greys, in bands that swap them: a sharp pattern. */
    static Bitmap stripes(int grey1, int grey2) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // Even columns take grey1 in even 40-row bands and grey2 in odd bands, and odd
                // columns the reverse: (0, 0) and (1, 40) are grey1, while (1, 0) and (0, 40) are
                // grey2.
                int grey = (x % 2 == 0) == (y / 40 % 2 == 0) ? grey1 : grey2;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    /** In test mode a long press on the shutter picks the picture from the device's images. */
    static void pick(CameraActivity activity, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A new URI for each call, so a later pick never reads an earlier picture's bytes.
        Uri uri = Uri.parse("content://media/external/images/" + System.nanoTime());
        // The supplier makes a fresh stream on each read, so the picture can be read more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(R.id.shutterButton).performLongClick();
        // Answers the picker that the long press started with RESULT_OK and the picture's URI, as
        // a gallery would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        CameraHost.settle();
    }

    /**
     * The holder analyses its queued photos half a second after they come; the analysis's last
     * thread frees its shared matrix a little later, before a next photo can come in real use.
     */
    static void analyse() throws InterruptedException {
        // Moves the clock past the holder's half-second delay so the queued analysis starts.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        TestCamera.idle("PhotoAnalyzeBackground");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins every thread running inside PhotoQualityManager, so its last work is done
            // before the checks.
            if (Arrays.toString(thread.getStackTrace()).contains(PhotoQualityManager.class.getName())) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PhotoProblems problemsOf(CameraActivity activity, Bitmap picture) throws InterruptedException {
        pick(activity, picture);
        analyse();
        // The problems found for the newest photo in the holder.
        return holder.getPhotoData(holder.getLastPhotoIndex()).getProblems();
    }

    @Test
    public void eachPictureGetsItsProblemAndStatusIconAndWarningModeKeepsThemAll() throws InterruptedException {
        CameraActivity activity = start(WARNING, 50, 205, 40);
        CameraGalleryView strip = activity.findViewById(R.id.sceneHelperView);
        View lastPhotoIcon = activity.findViewById(R.id.lastPhotoView).findViewById(R.id.civWarningIcon);
        // Expected problems by index: none for sharp, and exactly one each for blurred, dark and
        // bright.
        Bitmap[] pictures = {sharp, blurred, dark, bright};
        QualityWarning[] problems = {null, QualityWarning.BLURRY, QualityWarning.LOW_LIGHT, QualityWarning.OVEREXPOSED};
        for (int i = 0; i < pictures.length; i++) {
            PhotoProblems found = problemsOf(activity, pictures[i]);
            PhotoData photo = holder.getPhotoData(i);
            assertEquals(problems[i] == null ? 0 : 1, found.count());
            assertTrue(problems[i] == null || found.contains(problems[i]));
            // A photo with a problem gets the warning status, and in warning mode it is kept
            // anyway.
            assertEquals(problems[i] == null ? PhotoStatus.NONE.getStatusId() : PhotoStatus.WARNING.getStatusId(), photo.getStatusId());
            // the photo's thumbnail in the strip and, from the first problem on, the last photo's icon
            Object thumbnail = ((ImageView) strip.getCameraImageView(i).findViewById(R.id.civImageView)).getDrawable();
            // A photo with a problem shows the adapter's error drawable as its thumbnail, compared
            // by identity.
            assertEquals(problems[i] != null, thumbnail == ((SceneHelperAdapter) strip.getGalleryAdapter()).getErrorMTDrawable());
            // Index 0 has no problem, so the icon stays hidden; from the blurred photo on it is
            // shown.
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, lastPhotoIcon.getVisibility());
        }
        assertEquals(4, holder.photosCount());
        // Code 2 is heard once per photo, four times in all.
        assertEquals(4, host.codes().stream().filter(code -> code == 2).count());
    }

    @Test
    public void blockModeSendsAPhotoOnlyOnceItPassesAndRejectsOneWithProblemsOnAReviewThatOnlyRetakes() throws InterruptedException {
        CameraActivity activity = start(BLOCK, 50, 205, 40);
        pick(activity, sharp);
        // In block mode the picture waits under a progress dialog for its analysis, and only code
        // 107 has been heard so far.
        assertTrue(activity.get_progress().isShowing());
        assertEquals(Arrays.asList(107), host.codes());
        analyse();
        // After the analysis the dialog is gone and code 2 follows, as the sharp picture passed.
        assertNull(activity.get_progress());
        assertEquals(Arrays.asList(107, 2), host.codes());

        pick(activity, blurred);
        analyse();
        CameraHost.settle();
        // The blurred picture ends with code 14 and is not added, so the holder still holds one
        // photo.
        assertEquals(14, host.last().getIntExtra("CAMERA_ACTION", -1));
        assertEquals(1, holder.photosCount());
        Intent reviewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoReviewActivity.class.getName(), reviewIntent.getComponent().getClassName());
        PhotoReviewActivity review = Robolectric.buildActivity(PhotoReviewActivity.class, reviewIntent).setup().get();
        TextView warnings = review.findViewById(R.id.warningsTextView);
        assertTrue(warnings.isShown());
        assertTrue(warnings.getText().toString().contains(activity.getString(R.string.warning_blurry)));
        // The review only offers a retake: the accept button is gone, and a retake returns
        // RESULT_CANCELED.
        assertEquals(View.GONE, review.findViewById(R.id.acceptButton).getVisibility());
        review.findViewById(R.id.retakeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(review).getResultCode());
    }

    private static void acceptOnReview(CameraActivity activity, Bitmap picture) {
        pick(activity, picture);
        Intent reviewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PhotoReviewActivity review = Robolectric.buildActivity(PhotoReviewActivity.class, reviewIntent).setup().get();
        review.findViewById(R.id.acceptButton).performClick();
        // The review's result code is delivered by hand to the camera, with no data.
        shadowOf(activity).receiveResult(reviewIntent, shadowOf(review).getResultCode(), null);
        CameraHost.settle();
    }

    @Test
    public void aPhotoAcceptedOnTheReviewIsAnalysedTooAndASinglePhotoReturnsOnlyOnceItPasses() throws InterruptedException {
        // With auto accept off, each picture goes to the review first.
        autoAccept = 0;
        for (int mode : new int[]{CameraProperties.PHOTO_MODE_MULTI, CameraProperties.PHOTO_MODE_SINGLE}) {
            photoMode = mode;
            CameraActivity activity = start(BLOCK, 50, 205, 40);
            // A dark picture accepted on the review is still analysed in both modes: codes 107
            // then 14 are heard, a new review carries PHOTO_PROBLEMS with LOW_LIGHT, and the
            // camera keeps running.
            acceptOnReview(activity, dark);
            analyse();
            assertEquals(Arrays.asList(107, 14), host.codes());
            PhotoProblems problems = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("PHOTO_PROBLEMS");
            assertTrue(problems.contains(QualityWarning.LOW_LIGHT));
            assertFalse(activity.isFinishing());
        }
        // photoMode is still single, from the loop's last pass.
        CameraActivity activity = start(BLOCK, 50, 205, 40);
        acceptOnReview(activity, sharp);
        // Accepting alone does not end a single photo session; only after the analysis passes do
        // codes 2 and 101 follow and the activity return RESULT_OK.
        assertFalse(activity.isFinishing());
        analyse();
        assertEquals(Arrays.asList(107, 2, 101), host.codes());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void noneModeAndThresholdsOffAddPhotosWithoutAnalysis() throws InterruptedException {
        // Validation mode NONE with thresholds set, and warning mode with every threshold at -1,
        // both skip the analysis: a dark picture has no problem, and the codes are 107 then 2.
        for (int[] settings : new int[][]{{NONE, 50, 205, 40}, {WARNING, -1, -1, -1}}) {
            CameraActivity activity = start(settings[0], settings[1], settings[2], settings[3]);
            assertTrue(problemsOf(activity, dark).isEmpty());
            assertEquals(Arrays.asList(107, 2), host.codes());
        }
    }

    @Test
    public void eachThresholdTurnsOnlyItsOwnCheckOn() throws InterruptedException {
        // Only the underexposure threshold is set, so dark is flagged while bright and blurred
        // pass.
        CameraActivity activity = start(WARNING, 50, -1, -1);
        assertTrue(problemsOf(activity, dark).contains(QualityWarning.LOW_LIGHT));
        assertTrue(problemsOf(activity, bright).isEmpty());
        assertTrue(problemsOf(activity, blurred).isEmpty());

        // With the other two thresholds set, dark passes while bright and blurred are flagged.
        activity = start(WARNING, -1, 205, 40);
        assertTrue(problemsOf(activity, dark).isEmpty());
        assertTrue(problemsOf(activity, bright).contains(QualityWarning.OVEREXPOSED));
        assertTrue(problemsOf(activity, blurred).contains(QualityWarning.BLURRY));
    }

    @Test
    @Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})
    public void theLightWarningFollowsThePreview() {
        // Only this test uses the camera preview, so it adds back camera "0" itself.
        TestCamera.add("0", CameraCharacteristics.LENS_FACING_BACK);
        CameraActivity activity = start(WARNING, 50, 205, 40);
        TestCamera.openPreview(activity);
        View icon = activity.findViewById(R.id.warningIcon);
        TextView text = activity.findViewById(R.id.warningTextView);
        // Each preview frame sets or clears the warning: dark and bright show their own text, and
        // sharp hides both icon and text.
        TestCamera.preview(dark);
        assertTrue(icon.isShown());
        assertEquals(activity.getString(R.string.warning_low_light), text.getText().toString());
        TestCamera.preview(bright);
        assertTrue(icon.isShown());
        assertEquals(activity.getString(R.string.warning_overexposed), text.getText().toString());
        TestCamera.preview(sharp);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.GONE, text.getVisibility());

        // With every threshold off, a dark preview raises no warning.
        activity = start(WARNING, -1, -1, -1);
        TestCamera.openPreview(activity);
        TestCamera.preview(dark);
        assertEquals(View.GONE, activity.findViewById(R.id.warningIcon).getVisibility());
    }
}
