/*
 * Drives the camera activity in scene mode under Robolectric, posing as the host app through
 * CameraHost: the host sends coded intents in and the test reads the codes and extras the camera
 * sends back. Pictures go in through the preview fragment's after-picture listener, and results
 * are read from the PhotoHolder instance and the host's record of what it heard. Scene and
 * Stitching stand in for the scene data and the stitching check that the host passes in the start
 * intent. The holder and the static Stitching.valid flag persist across activities, so each test
 * starts its own activity and tearDown releases the host.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.util.Size;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ICameraData;
import pl.zallatia.camera.ICameraFragment;
import pl.zallatia.camera.OverlapPhotos;
import pl.zallatia.camera.R;
import pl.zallatia.camera.util.CameraTranslations;
import pl.zallatia.camera.util.PhotoData;
import pl.zallatia.camera.util.PhotoDataCollection;
import pl.zallatia.camera.util.PhotoHolder;
import pl.zallatia.camera.util.SceneStatus;
import pl.zallatia.camera.util.ValidationMode;
import pl.zallatia.camera.util.photoServices.IStitchingValidator;
import pl.zallatia.camera.util.photoServices.PhotoProblems;
import pl.zallatia.camera.util.photoServices.QualityWarning;

@RunWith(RobolectricTestRunner.class)
public class SceneModeTest {
    /**
     * Records every intent the camera sends, in order (heard, codes(), last()), and starts and
     * closes the activity; tearDown releases it after each test.
     */
    private final CameraHost host = new CameraHost();
    /**
     * The tests read photo paths, statuses and problems from this holder after shooting, so they
     * rely on it being the instance the activity fills.
     */
    private final PhotoHolder holder = PhotoHolder.Companion.getINSTANCE();

    /** The scene as the host hands it in: its id (0 until the host has saved it), layout and status. */
    static class Scene implements ICameraData {
        private final int id, layout;
        /**
         * Numbers photo files from 1, so the first photo taken is saved as 1.jpg, the second as
         * 2.jpg.
         */
        private int nextPhotoId = 1;

        Scene(int id, int layout) {
            this.id = id;
            this.layout = layout;
        }

        public int sceneLayout() { return layout; }
        public int sceneStatus() { return SceneStatus.NEW.getStatusId(); }
        public int sceneId() { return id; }
        /**
         * Post-increments, so each call hands out a new id: 1, then 2, then 3.
         */
        public int getNextPhotoId() { return nextPhotoId++; }
        /**
         * Always returns a new empty collection, and the setter below discards what it is given,
         * so the scene never carries earlier photos into the camera.
         */
        public PhotoDataCollection getPhotoDataCollection() { return new PhotoDataCollection(); }
        public void setPhotoDataCollection(PhotoDataCollection photoDataCollection) { }
        public int photoMode() { return 2; }
        public String photoDirectoryName() { return "scene"; }
        public CameraTranslations getCameraTranslations() { return null; }
        public void setCameraTranslations(CameraTranslations cameraTranslations) { }
        public int pictureOrientation() { return CameraProperties.PICTURE_ORIENTATION_VERTICAL; }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel parcel, int flags) { }
    }

    /** The host's stitching check: it finds every two shots stitchable, or none. */
    static class Stitching implements IStitchingValidator {
        /**
         * Static, so the test's setting reaches whichever Stitching instance the camera calls
         * after the object has been put into the intent.
         */
        static boolean valid;

        public JSONObject validateImages(Bitmap bitmap1, Bitmap bitmap2, boolean horizontal) throws Exception {
            // Reports valid as 1 or 0, with an empty stitching_validation object for the camera to
            // read.
            return new JSONObject().put("valid", valid ? 1 : 0).put("stitching_validation", new JSONObject());
        }

        public String getDataLog(boolean validation, boolean horizontal) { return ""; }
    }

    @After
    public void tearDown() {
        host.release();
    }

    /**
     * Builds the scene-mode start intent: the given variant goes into the properties, and the id
     * and layout go into the Scene.
     */
    private CameraActivity start(int sceneVariant, int sceneId, int sceneLayout) {
        CameraProperties properties = new CameraProperties(CameraProperties.PHOTO_MODE_SCENE);
        properties.setSceneVariant(sceneVariant);
        // the blank test photos are not analysed
        properties.setValidationPhotosMode(ValidationMode.NONE.getModeId());
        return host.start(host.intent(2, properties, new Scene(sceneId, sceneLayout)));
    }

    /**
     * Each black shot is followed by CameraHost.settle before the next is taken.
     */
    private static void take(CameraActivity activity, int photos) {
        for (int i = 0; i < photos; i++) {
            shoot(activity, Color.BLACK);
            CameraHost.settle();
        }
    }

    /** The camera hands over a picture of one colour; its saving is left on the holder's thread. */
    private static void shoot(CameraActivity activity, int colour) {
        ICameraFragment fragment = (ICameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.previewContainer);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        // A 40x30 bitmap handed straight to the listener stands in for a real capture, so no
        // camera session is needed.
        fragment.getAfterPictureTakenListener().afterPictureTaken(picture);
        // Runs what the listener posted to the main thread; work on other threads is left to the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SceneFinishDialog openFinishDialog(CameraActivity activity) {
        activity.findViewById(R.id.finishButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so that the dialog's fragment transaction has been
        // committed before the lookup by tag.
        return (SceneFinishDialog) activity.getSupportFragmentManager().findFragmentByTag("scene_finish_dialog");
    }

    private static void choose(CameraActivity activity, int button) {
        // Opens the finish dialog again on every call, so it can be used after the dialog has
        // already closed once.
        openFinishDialog(activity).requireView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhotoData photoData(Intent intent) {
        return intent.getParcelableExtra("PHOTO_DATA");
    }

    @Test
    public void scenePhotosGoToTheHostWithTheLayoutAndFinishAndBlockClosesTheSceneOnceTheirChecksAreSent() throws InterruptedException {
        CameraActivity activity = host.start(host.intent(2, new CameraProperties(2), new Scene(0, -1)));
        // The scene came in with id 0, so code 4 supplies the id 7; every later message from the
        // camera is expected to carry this 7.
        host.send(4, "SCENE_ID", 7);
        // each photo is checked before the next is taken, the last one is still queued
        for (int i = 0; i < 2; i++) {
            take(activity, 1);
            PhotoQualityTest.analyse();
        }
        assertTrue(activity.findViewById(R.id.sceneLayoutView).isShown());
        take(activity, 1);

        // The photo messages are the 2s at positions 1, 5 and 6, and position 4 is the code 1
        // message whose SCENE_LAYOUT is checked next.
        assertEquals(Arrays.asList(107, 2, 13, 13, 1, 2, 2), host.codes());
        assertEquals(0, host.heard.get(4).getIntExtra("SCENE_LAYOUT", -1));
        for (int i = 0; i < 3; i++) {
            // Maps photo i to its message: i = 0 reads heard[1], i = 1 reads heard[5], i = 2 reads
            // heard[6], and the file names are 1.jpg, 2.jpg and 3.jpg.
            PhotoData photo = photoData(host.heard.get(i == 0 ? 1 : i + 4));
            assertEquals(i, photo.getIndex());
            assertEquals((i + 1) + ".jpg", new File(photo.getPath()).getName());
            assertTrue(new File(photo.getPath()).exists());
        }
        assertFalse(activity.findViewById(R.id.sceneLayoutView).isShown());

        choose(activity, R.id.finishAndBlockButton);
        // Finish and block does not close the camera while the last photo's check is still queued;
        // the activity finishes only after analyse runs it.
        assertFalse(activity.isFinishing());
        PhotoQualityTest.analyse();
        // After the first seven messages, the last check (13) and then the finish and block code
        // 101 are the only ones sent.
        assertEquals(Arrays.asList(13, 101), host.codes().subList(7, host.codes().size()));
        assertEquals(7, host.last().getIntExtra("SCENE_ID", -1));
        for (Intent intent : host.heard.subList(1, host.heard.size())) assertEquals(7, intent.getIntExtra("SCENE_ID", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoStillBeingSavedWhenTheSceneClosesIsSavedAndARetakeOfThePhotoBeforeTheLastIsOverlapped() throws InterruptedException {
        CameraActivity activity = start(0, 7, 1);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 2; i++) {
            shoot(activity, colours[i]);
            CameraHost.settle();
        }
        holder.setCurrentIndex(0); // the host's retake of the photo before the last
        shoot(activity, colours[2]);
        CameraHost.settle();
        holder.setCurrentIndex(null);
        shoot(activity, colours[3]);
        CameraHost.settle();
        // photo 3 in the bottom row: photo 1 is before it
        OverlapPhotos overlap = holder.getOverlapPhotos(activity.getResources(), 1, 4, 4, new Size(40, 30), 0);
        BitmapDrawable before = overlap.getOverlapPhoto(OverlapPhotos.OVERLAP_SIDE.START);
        // The retake of index 0 in blue is not what this overlap shows: the start side is the
        // green second shot.
        assertEquals(colours[1], before.getBitmap().getPixel(0, 0));

        // the camera closes while its thread still has a photo to save
        File scene = new File(holder.getPhotoData(0).getPath()).getParentFile();
        // Every thread named PhotoAddBackground gets a task that blocks on this latch, so the save
        // of the next shot queues behind it; the cast assumes these threads are HandlerThreads.
        CountDownLatch busy = new CountDownLatch(1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PhotoAddBackground")) new Handler(((HandlerThread) thread).getLooper()).post(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        shoot(activity, colours[0]);
        Thread closing = Thread.currentThread();
        // The latch is released only once the test thread is WAITING inside PhotoHolder.clear, so
        // the queued save can run only after closing has begun; until then this thread keeps
        // spinning.
        new Thread(() -> {
            while (!Arrays.toString(closing.getStackTrace()).contains("PhotoHolder.clear")
                    || closing.getState() != Thread.State.WAITING) Thread.yield();
            busy.countDown();
        }).start();
        host.close();
        // The file exists only if clearing the holder waited for the pending save to finish.
        assertTrue(new File(scene, "4.jpg").exists());
    }

    @Test
    public void inAStitchedSceneOnlyShotsThatCanBeStitchedPass() throws InterruptedException {
        for (boolean valid : new boolean[]{true, false}) {
            // Reset on each pass because the flag is static; the second pass runs with it false.
            Stitching.valid = valid;
            CameraProperties properties = new CameraProperties(CameraProperties.PHOTO_MODE_SCENE);
            properties.setValidationPhotosMode(ValidationMode.NONE.getModeId());
            properties.setSceneTypeMultiPictureMode(2);
            CameraActivity activity = host.start(host.intent(2, properties, new Scene(7, 0)).putExtra("STITCHING_VALIDATOR", new Stitching()));
            for (int i = 0; i < 2; i++) {
                take(activity, 1);
                PhotoQualityTest.analyse();
            }
            // The second photo is the one checked against the first, so it carries STITCHING_ERROR
            // exactly when the validator reports 0.
            assertEquals(!valid, holder.getPhotoData(1).getProblems().contains(QualityWarning.STITCHING_ERROR));
        }
    }

    @Test
    public void photoMessagesApplyOnlyToTheCameraScene() {
        CameraActivity activity = start(0, 7, 0);
        take(activity, 2);
        PhotoProblems blurry = new PhotoProblems();
        blurry.add(QualityWarning.BLURRY, 1f);

        // Every message here names scene 9 or 8, so none of them applies; the scene already has id
        // 7 from its intent, and this code 4 does not replace it.
        host.send(4, "SCENE_ID", 9);
        host.send(5, "SCENE_ID", 8, "PHOTO_INDEX", 0, "PROGRESS_PERCENT", 40);
        host.send(6, "SCENE_ID", 8, "PHOTO_INDEX", 0, "PHOTO_STATUS_ID", 3);
        host.send(15, "SCENE_ID", 8, "PHOTO_INDEX", 0, "PHOTO_PATH", "/other.jpg");
        assertEquals(7, holder.getSceneId());
        PhotoData first = holder.getPhotoData(0);
        assertEquals(0, first.getProgress());
        assertEquals(1, first.getStatusId());
        assertTrue(first.getPath().endsWith("scene/1.jpg"));

        host.send(5, "SCENE_ID", 7, "PHOTO_INDEX", 0, "PROGRESS_PERCENT", 40);
        host.send(15, "SCENE_ID", 7, "PHOTO_INDEX", 0, "PHOTO_PATH", "/sent/1.jpg", "THUMB_PATH", "/sent/1t.jpg");
        host.send(6, "SCENE_ID", 7, "PHOTO_INDEX", 0, "PHOTO_STATUS_ID", 3, "PHOTO_PROBLEMS", blurry);
        host.send(6, "SCENE_ID", 7, "PHOTO_INDEX", 1, "PHOTO_STATUS_ID", 2, "PHOTO_PROBLEMS", blurry);
        assertEquals(40, first.getProgress());
        assertEquals("/sent/1.jpg", first.getPath());
        assertEquals("/sent/1t.jpg", first.getThumbnailPath());
        // an uploaded photo keeps its problems; another status takes the host's
        assertEquals(3, first.getStatusId());
        // Status 3 keeps the photo's own empty problem set even though blurry was sent with it.
        assertTrue(first.getProblems().isEmpty());
        assertEquals(2, holder.getPhotoData(1).getStatusId());
        assertTrue(holder.getPhotoData(1).getProblems().contains(QualityWarning.BLURRY));

        View finishAndBlock = openFinishDialog(activity).requireView().findViewById(R.id.finishAndBlockButton);
        assertTrue(finishAndBlock.isEnabled());
        // Status 4 on any photo disables finish and block while the dialog is still open.
        host.send(6, "SCENE_ID", 7, "PHOTO_INDEX", 1, "PHOTO_STATUS_ID", 4);
        assertFalse(finishAndBlock.isEnabled());
    }

    @Test
    public void hostProgressOuterDialogAndFinishRequests() {
        CameraActivity activity = start(0, 7, 0);
        take(activity, 1);

        // Codes 8 and 9 show and dismiss the progress dialog, and 11 and 12 set and clear the
        // outer-dialog flag.
        host.send(8, "MESSAGE", "Sending");
        assertTrue(activity.get_progress().isShowing());
        host.send(9);
        assertNull(activity.get_progress());
        host.send(11);
        assertTrue(activity.get_outerDialogShown());
        host.send(12);
        assertFalse(activity.get_outerDialogShown());

        // told to wait, the camera reports finish and block but stays open until the host's 104
        host.send(0, "WAIT_FOR_SIGNAL_ON_FINISH_AND_BLOCK", true);
        choose(activity, R.id.finishAndBlockButton);
        assertEquals(101, host.last().getIntExtra("CAMERA_ACTION", -1));
        // With the wait flag set, sending 101 does not finish the activity.
        assertFalse(activity.isFinishing());
        host.send(104);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachWayOutSendsItsCodeWithTheScene() {
        // Each row pairs an expected action code with the finish-dialog button that triggers it; 0
        // means no button, because 108 comes from the host and 100 comes from Back. For example,
        // {102, completeLaterButton} takes one photo, taps the button and expects 102 with scene
        // 7.
        int[][] ways = {{102, R.id.completeLaterButton}, {103, R.id.quitAndRejectButton}, {108, 0}, {100, 0}};
        for (int[] way : ways) {
            CameraActivity activity = start(0, 7, 0);
            if (way[0] == 100) {
                // with no photo yet Back asks whether to cancel
                activity.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                CancelDialog dialog = (CancelDialog) activity.getSupportFragmentManager().findFragmentByTag("cancel_dialog");
                dialog.requireView().findViewById(R.id.acceptButton).performClick();
            } else {
                take(activity, 1);
                if (way[0] == 108) host.send(108);
                else choose(activity, way[1]);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(way[0], host.last().getIntExtra("CAMERA_ACTION", -1));
            assertEquals(7, host.last().getIntExtra("SCENE_ID", -1));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void auditResultsAndDetectionErrors() {
        // a single photo scene ends with the host's results for its scene
        CameraActivity activity = start(CameraProperties.SCENE_VARIANT_SINGLE_PHOTO, 7, 0);
        take(activity, 1);
        // Results for scene 8 are ignored; only those for the camera's own scene 7 end the scene
        // with 101 and the same JSON.
        host.send(10, "SCENE_ID", 8, "AUDIT_HAS_RESULTS", true, "JSON_RESULTS", "{}");
        assertFalse(activity.isFinishing());
        host.send(10, "SCENE_ID", 7, "AUDIT_HAS_RESULTS", true, "JSON_RESULTS", "{\"ok\":1}");
        assertEquals(101, host.last().getIntExtra("CAMERA_ACTION", -1));
        assertEquals("{\"ok\":1}", host.last().getStringExtra("JSON_RESULTS"));
        assertTrue(activity.isFinishing());

        // a multi photo scene waits for the detection of its last photo before it closes
        activity = start(CameraProperties.SCENE_VARIANT_MULTI_PHOTO, 7, 0);
        take(activity, 2);
        choose(activity, R.id.finishAndBlockButton);
        host.send(10, "SCENE_ID", 7, "AUDIT_HAS_RESULTS", true, "PHOTO_INDEX", 0, "JSON_RESULTS", "[0]");
        // Advancing the clock 300 ms lets delayed main-thread posts run; afterwards the camera has
        // asked the host (16) about photo 0 and stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(16, host.last().getIntExtra("CAMERA_ACTION", -1));
        assertEquals(0, host.last().getIntExtra("PHOTO_INDEX", -1));
        assertFalse(activity.isFinishing());
        // Only after the host's 109 does the camera send 101 and finish.
        host.send(109);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(101, host.last().getIntExtra("CAMERA_ACTION", -1));
        assertTrue(activity.isFinishing());
    }
}
