/*
 * Checks CameraActivity's flash, camera switch, grid, spirit level, timer, overlap and pinch zoom,
 * both for what the camera receives and what the screen draws, and that a second start reads each
 * choice back. Each test starts activities through its own CameraHost on a device with back camera
 * "0", front camera "1" and an accelerometer. A later start closes the activity before it, so a
 * kept setting is checked by starting again. Camera effects are read from the last preview request
 * and session that TestCamera.PreviewSession records. Screen effects are read from button icon
 * resources and from the helper layout drawn into a bitmap.
 */
package pl.zallatia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ICameraFragment;
import pl.zallatia.camera.R;
import pl.zallatia.camera.basic.CameraData;
import pl.zallatia.camera.basic.ui.AutoHidingSeekBar;

/** Camera settings (C5): each acts on the camera or the screen and is kept for the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the helper layout is drawn for real
@Config(shadows = {TestCamera.PreviewView.class, TestCamera.PreviewSession.class})
public class CameraSettingsTest {
    // JUnit makes a new instance for each test, so each test gets its own host and receiver,
    // released in tearDown.
    private final CameraHost host = new CameraHost();
    private final SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void addCamerasAndSensor() {
        TestCamera.add("0", CameraCharacteristics.LENS_FACING_BACK);
        TestCamera.add("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Gives the activity an accelerometer to listen to for the spirit level.
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        host.release();
    }

    private CameraActivity start(CameraProperties properties) {
        int mode = properties.getPhotoMode();
        // Photo mode 2 takes a SceneModeTest.Scene as its camera data, every other mode a
        // CameraData of the same mode.
        CameraActivity activity = host.start(host.intent(mode, properties, mode == 2 ? new SceneModeTest.Scene(0, 0) : new CameraData(mode)));
        TestCamera.openPreview(activity);
        // Runs the work posted while the camera opened before the test looks at the screen or the
        // preview request.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private CameraActivity start(int mode) {
        return start(new CameraProperties(mode));
    }

    /** Multi photo mode with the spirit level button, as the page's spiritLevelOn gives it, for the given audit. */
    private CameraActivity startWithSpiritLevel(int auditType, boolean remember) {
        CameraProperties properties = new CameraProperties(CameraProperties.PHOTO_MODE_MULTI);
        properties.setShowSpiritLevelButton(true);
        properties.setShowSpiritLevel(true);
        properties.setSpiritLevelShowRemember(remember);
        properties.setSceneAuditType(auditType);
        return start(properties);
    }

    /** A setting's button; the flash and the camera switch open the camera again. */
    private static void click(CameraActivity activity, int button) {
        activity.findViewById(button).performClick();
        // After these two clicks, TestCamera.reopen lets the new opening finish, so preview()
        // reads the request of the new session.
        if (button == R.id.flashButton || button == R.id.cameraSwitchButton) TestCamera.reopen();
    }

    private static String cameraId() {
        // The id of the device behind the last preview session, "0" for the back camera and "1"
        // for the front one here.
        return TestCamera.PreviewSession.session.getDevice().getId();
    }

    private static Object preview(CaptureRequest.Key<?> key) {
        return TestCamera.PreviewSession.request.get(key);
    }

    private static int icon(CameraActivity activity, int button) {
        // Buttons are compared by the drawable resource their foreground was made from, not by the
        // drawable object.
        return shadowOf(activity.findViewById(button).getForeground()).getCreatedFromResId();
    }

    @Test
    public void theFlashGridSpiritLevelAndOverlapChoicesAreReadBackOnTheNextStart() {
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_SCENE);
        // Scene mode starts on automatic flash; one click moves it to always flash.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, preview(CaptureRequest.CONTROL_AE_MODE));
        click(activity, R.id.flashButton);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, preview(CaptureRequest.CONTROL_AE_MODE));
        // Each of the three is clicked once; the next start finds all three off.
        for (int button : new int[]{R.id.auxiliaryGridButton, R.id.spiritLevelButton, R.id.overlapButton}) click(activity, button);

        // host.start closes the first activity, so the values below come from what it kept, not
        // from its live state.
        activity = start(CameraProperties.PHOTO_MODE_SCENE);
        CameraProperties properties = activity.getCameraProperties();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, preview(CaptureRequest.CONTROL_AE_MODE));
        assertFalse(properties.getShowAuxiliaryGrid());
        assertFalse(properties.getShowSpiritLevel());
        assertFalse(properties.getShowOverlap());
        // The icons match the kept values: flash on, and the grid, spirit level and overlap in
        // their off state.
        assertEquals(Arrays.asList(R.drawable.ic_flash_on, R.drawable.ic_grid_off, R.drawable.ic_level_off, R.drawable.ic_overlap_off),
                Arrays.asList(icon(activity, R.id.flashButton), icon(activity, R.id.auxiliaryGridButton),
                        icon(activity, R.id.spiritLevelButton), icon(activity, R.id.overlapButton)));
    }

    @Test
    public void flashCyclesAutoOnOffOnTheCaptureRequestWithItsIcon() {
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_SINGLE);
        // Each row is the AE mode and icon expected after one more click: from automatic flash the
        // cycle goes to always flash, then on without flash, then automatic again, so three clicks
        // return to the start.
        int[][] cycle = {{CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, R.drawable.ic_flash_on},
                {CaptureRequest.CONTROL_AE_MODE_ON, R.drawable.ic_flash_off},
                {CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, R.drawable.ic_flash_auto}};
        for (int[] step : cycle) {
            click(activity, R.id.flashButton);
            assertEquals(step[0], preview(CaptureRequest.CONTROL_AE_MODE));
            assertEquals(step[1], icon(activity, R.id.flashButton));
        }
    }

    @Test
    public void theSwitchOpensTheOtherCameraAndIsKeptWithTheOtherSettings() {
        // Multi photo mode starts on back camera "0".
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_MULTI);
        assertEquals("0", cameraId());
        click(activity, R.id.auxiliaryGridButton);
        click(activity, R.id.cameraSwitchButton);
        assertEquals("1", cameraId());
        // the front camera has no flash
        assertFalse(activity.findViewById(R.id.flashButton).isEnabled());
        // With no flash the request asks for plain ON.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, preview(CaptureRequest.CONTROL_AE_MODE));

        // A new start opens the camera last chosen, "1"; switching back and starting again gives
        // "0", with the grid still off from the first activity's click.
        activity = start(CameraProperties.PHOTO_MODE_MULTI);
        assertEquals("1", cameraId());
        click(activity, R.id.cameraSwitchButton);
        assertEquals("0", cameraId());
        activity = start(CameraProperties.PHOTO_MODE_MULTI);
        assertEquals("0", cameraId());
        assertFalse(activity.getCameraProperties().getShowAuxiliaryGrid());
    }

    @Test
    public void gridAndTheSpiritLevelFromTheSensorShowOnTheHelperLayout() {
        // Audit type -1, with remembering on.
        CameraActivity activity = startWithSpiritLevel(-1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the helper's arrow time
        HelperLayout helper = activity.findViewById(R.id.helperLayout);
        // The checks read the pixel one pitch_radius to the right of the helper's centre, where
        // the spirit level is expected to colour when tilted.
        int radius = activity.getResources().getDimensionPixelSize(R.dimen.pitch_radius);
        // An x of 5 against a total near 9.8 leans the device about 31 degrees, since atan(5 /
        // 8.43) is 30.7, and the warning colour is expected there.
        tilt(5f);
        Bitmap drawn = draw(helper);
        // A point a third of the way across and five pixels down, where the grid is expected to
        // draw, is not transparent.
        assertNotEquals(0, drawn.getPixel(helper.getWidth() / 3, 5));
        assertEquals(activity.getColor(R.color.spirit_level_warning), drawn.getPixel(helper.getWidth() / 2 + radius, helper.getHeight() / 2));
        tilt(0f); // held level, the spirit level fades away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds held level, that spirit level point is transparent again.
        assertEquals(0, draw(helper).getPixel(helper.getWidth() / 2 + radius, helper.getHeight() / 2));

        // With the grid and spirit level both off, both points stay transparent even when tilted
        // again.
        click(activity, R.id.auxiliaryGridButton);
        click(activity, R.id.spiritLevelButton);
        tilt(5f);
        drawn = draw(helper);
        assertEquals(0, drawn.getPixel(helper.getWidth() / 3, 5));
        assertEquals(0, drawn.getPixel(helper.getWidth() / 2 + radius, helper.getHeight() / 2));
    }

    /** The device held upright, leant sideways by the given acceleration along x. */
    private void tilt(float x) {
        // Thirty identical readings with timestamps 0 to 29. y is chosen so that x² + y² = 96, so
        // the reading's length stays about 9.8, Earth's gravity, for any x up to √96; x = 5 gives
        // y = √71 ≈ 8.43.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{x, (float) Math.sqrt(96 - x * x), 0f}).setTimestamp(i).build());
        }
        // Runs the view updates the readings posted before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap draw(View view) {
        // A new ARGB_8888 bitmap is fully transparent, so a pixel of 0 means the view drew nothing
        // there.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theSpiritLevelIsKeptPerAuditWhenItIsToBeRemembered() {
        // For audit 1, which is remembered, the click turns the level off, and the next audit 1
        // start keeps it off while audit 2 still gets the page's on. For audit 3, not remembered,
        // the click is forgotten and the next start shows the level again.
        click(startWithSpiritLevel(1, true), R.id.spiritLevelButton);
        assertFalse(startWithSpiritLevel(1, true).getCameraProperties().getShowSpiritLevel());
        assertTrue(startWithSpiritLevel(2, true).getCameraProperties().getShowSpiritLevel());
        click(startWithSpiritLevel(3, false), R.id.spiritLevelButton);
        assertTrue(startWithSpiritLevel(3, false).getCameraProperties().getShowSpiritLevel());
    }

    @Test
    public void theTimerCountsDownThreeSecondsThenTakesThePicture() throws InterruptedException {
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_SINGLE);
        // One click sets the three-second timer.
        click(activity, R.id.timerButton);
        assertEquals(R.drawable.ic_timer_3_sec, icon(activity, R.id.timerButton));
        TextView countDown = activity.findViewById(R.id.countDownTextView);
        // Cleared so the loop can see when the picture is taken.
        TestCamera.PreviewSession.captured = null;
        long begin = System.currentTimeMillis();
        activity.findViewById(R.id.shutterButton).performClick();
        List<String> shown = new ArrayList<>();
        // Waits on the real clock, at most 10 seconds, idling the UI and CameraBackground loopers
        // each round. Each number is noted only when the shown countdown changes, so 3, 2, 1 give
        // three entries however many rounds each lasts.
        while (TestCamera.PreviewSession.captured == null && System.currentTimeMillis() - begin < 10000) {
            Thread.sleep(20); // the timer runs on the clock
            shadowOf(Looper.getMainLooper()).idle();
            TestCamera.idle("CameraBackground");
            String number = countDown.getText().toString();
            if (countDown.isShown() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(number))) shown.add(number);
        }
        assertEquals(Arrays.asList("3", "2", "1"), shown);
        assertTrue(System.currentTimeMillis() - begin >= 3000);
        // The capture that ends the countdown asks for an autofocus trigger start.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) TestCamera.PreviewSession.captured.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertFalse(countDown.isShown());
    }

    @Test
    public void theOverlapShowsThePreviousPhotosEdgeAtTheOpacityOfItsSeekBar() {
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_SCENE);
        // 400 by 300, black on the left half and white from x = 200 on, so the photo's right edge
        // is white.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        for (int x = 200; x < 400; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, Color.WHITE);
        ((ICameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.previewContainer))
                .getAfterPictureTakenListener().afterPictureTaken(photo);
        // The photo was handed to the fragment as if just taken; settle runs the capture and
        // saving threads, then 250 ms pass on the UI clock before the OverlapThread work, and what
        // it posts back, is run.
        CameraHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        TestCamera.idle("OverlapThread");
        shadowOf(Looper.getMainLooper()).idle();

        // the scene goes left to right: the next photo starts where this one's right edge ends
        View start = activity.findViewById(R.id.overlapStart);
        Bitmap edge = ((BitmapDrawable) start.getForeground()).getBitmap();
        // The edge strip is a tenth of the preview container's width and starts white, taken from
        // the photo's right half; only the start side gets an edge.
        assertEquals(activity.findViewById(R.id.previewContainer).getWidth() / 10, edge.getWidth());
        assertEquals(Color.WHITE, edge.getPixel(0, 0));
        assertNull(activity.findViewById(R.id.overlapEnd).getForeground());

        start.performLongClick();
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        // The seek bar sits in the last view added to the main layout, inside an
        // AutoHidingSeekBar.
        SeekBar bar = main.getChildAt(main.getChildCount() - 1).findViewById(R.id.seekBar);
        assertTrue(bar.getParent() instanceof AutoHidingSeekBar);
        assertEquals(50, bar.getProgress());
        // The listener is driven by hand the way a user's drag would be: start, move to 25, stop.
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(bar);
        bar.setProgress(25);
        user.onProgressChanged(bar, 25, true);
        user.onStopTrackingTouch(bar);
        // Progress 25 gives the overlap start view an alpha of 0.25.
        assertEquals(0.25f, start.getAlpha(), 0f);
        ShadowChoreographer.setPaused(true); // the fade's frames follow the clock
        for (int i = 0; i < 45; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((View) bar.getParent()).getAlpha() < 1f); // 4.5 s on, the bar is fading out
        user.onStartTrackingTouch(bar); // and is touched again: it stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bar.isShown());

        // Turning the overlap off removes the edge image, while the chosen 0.25 is still read back
        // on the next start.
        click(activity, R.id.overlapButton);
        assertNull(start.getForeground());
        assertEquals(0.25f, start(CameraProperties.PHOTO_MODE_SCENE).getCameraProperties().getOverlapAlpha(), 0f);
    }

    @Test
    public void aPinchZoomsTheCropUpToTheCamerasMaximum() {
        CameraActivity activity = start(CameraProperties.PHOTO_MODE_SINGLE);
        View preview = activity.findViewById(R.id.previewWindow);
        long down = SystemClock.uptimeMillis();
        // Both moves share one down time, so they form one gesture; the second one sets the new
        // spread.
        preview.dispatchTouchEvent(pinch(down, 100));
        preview.dispatchTouchEvent(pinch(down, 600)); // 500 pixels apart more: zoom 2
        // Both crops are centred on (800, 600). Going from 800 by 600 at zoom 2 to 400 by 300
        // doubles the zoom to 4, and a spread of 1900 pixels more is held there at the camera's
        // maximum.
        assertEquals(new Rect(400, 300, 1200, 900), preview(CaptureRequest.SCALER_CROP_REGION));
        preview.dispatchTouchEvent(pinch(down, 2000));
        assertEquals(new Rect(600, 450, 1000, 750), preview(CaptureRequest.SCALER_CROP_REGION));
    }

    /** Two fingers the given distance apart, moving in one gesture. */
    private static MotionEvent pinch(long down, float spacing) {
        // The first finger keeps id 0 and default coordinates (0, 0), and the second has id 1 at x
        // = spacing, so the fingers are spacing pixels apart.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] places = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        places[1].x = spacing;
        // An ACTION_MOVE with two pointers, 10 ms after the down time, with no meta or button
        // state and a precision of 1.
        return MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 2, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
