/*
 * Exercises the common bridge and the script initializer of a real MainActivity under Robolectric,
 * calling the objects the WebView holds as the page's JavaScript would. Answers are read from the
 * last script the WebView evaluated, after the main looper has run. Robolectric's shadows of the
 * package manager, download manager, location manager and toasts provide the rest. The location
 * and messaging managers are process-wide, so their static instances are reset before or within
 * the tests that depend on them.
 */
package pl.braralix.mobiledirect.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.google.firebase.iid.FirebaseInstanceId;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.firebase.FirebaseMessagingManager;
import pl.braralix.mobiledirect.ui.MainActivity;
import pl.braralix.mobiledirect.ui.UserLocationManager;

/**
 * The page's calls on the common bridges, made as JavaScript makes them, answered through the
 * script the helpers evaluate in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonBridgeTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    private JSBridgeCommon common;

    @Before
    public void startApp() {
        // the location reader is one per process: each test starts with a new one
        ReflectionHelpers.setStaticField(UserLocationManager.class, "_instance", null);
        // The stored timeout is cleared too, so one test's timeout cannot carry into the next.
        ReflectionHelpers.setStaticField(UserLocationManager.class, "_timeoutValue", null);
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.md_web_view);
        // The object the page calls as mdCommonImpl.
        common = (JSBridgeCommon) shadowOf(webView).getJavascriptInterface("mdCommonImpl");
    }

    private String pageGot() {
        // Runs the main looper first so that anything posted to it has reached the WebView. Only
        // the latest evaluated script is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void initHandsThePageItsScript() throws Exception {
        JSBridgeInitializer initializer = (JSBridgeInitializer) shadowOf(webView).getJavascriptInterface("androidWebViewJavaScriptInterface");
        String script = initializer.init();

        try (InputStream asset = application.getAssets().open("mobileDirect.js")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as one token; init() must return it unchanged.
            assertEquals(new Scanner(asset, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), script);
        }
        // The callback names the page's answers are made with.
        assertTrue(script.contains("onFunctionResult:") && script.contains("onFunctionResultWithoutUnregisterCallback:")
                && script.contains("unregisterCallback:"));
    }

    @Test
    public void externalUrlGoesToAnAppThatHandlesItElseToTheWebViewWithZoom() {
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"));
        // Only tel and mailto get an app; sms and https are left with none.
        installApp("com.example.dialer", Intent.ACTION_VIEW, "tel");
        installApp("com.example.mail", Intent.ACTION_SENDTO, "mailto");

        common.openExternalUrl("tel:123");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(dial.getData(), started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The cc query parameter of a mailto address becomes the EXTRA_CC array.
        common.openExternalUrl("mailto:ann@example.com?cc=bob@example.com");
        assertArrayEquals(new String[]{"bob@example.com"}, shadowOf(application).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_CC));

        // No app takes https here, so the WebView loads the address and its built-in zoom is
        // turned on.
        common.openExternalUrl("https://other.example/page");
        assertEquals("https://other.example/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // sms: has no app here, so it is loaded too
        common.openExternalUrl("sms:555");
        assertEquals("sms:555", shadowOf(webView).getLastLoadedUrl());
        // No activity was started for the https or sms addresses.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    /**
     * Registers a fake activity whose filter takes the action and scheme with the default
     * category. Implicit intents sent with startActivity resolve only to filters that have it.
     */
    private void installApp(String packageName, String action, String scheme) {
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void binaryIsDownloadedUnderItsNameOrOpenedWhenItHasNoType() {
        // Without this mapping the shadow MimeTypeMap knows no pdf type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DownloadManager downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);

        // As the assertions show, the segment before the last gives the type and the last gives
        // the name, so .../pdf/report is saved as report.pdf.
        common.openBinary("https://app.example/files/pdf/report");
        common.openBinary("https://app.example/files/pdf/my%20notes");
        ShadowDownloadManager downloads = shadowOf(downloadManager);
        assertEquals(2, downloads.getRequestCount());
        assertEquals("report.pdf", shadowOf(downloads.getRequest(0)).getTitle().toString());
        assertEquals("application/pdf", shadowOf(downloads.getRequest(0)).getMimeType().toString());
        // The escaped %20 is decoded in the title.
        assertEquals("my notes.pdf", shadowOf(downloads.getRequest(1)).getTitle().toString());
        assertEquals(application.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());

        // zzz has no known type, so the address is opened in the WebView instead of being
        // downloaded.
        common.openBinary("https://app.example/files/zzz/report");
        assertEquals("https://app.example/files/zzz/report", shadowOf(webView).getLastLoadedUrl());
        // Empty and null addresses start no download and load nothing, so the count and the last
        // loaded address stay the same.
        common.openBinary("");
        common.openBinary(null);
        assertEquals(2, downloads.getRequestCount());
        assertEquals("https://app.example/files/zzz/report", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deviceTokenReachesThePage() {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        common.getDeviceToken(5);
        // The callback id, the quoted token, then three fixed values for this call.
        assertEquals("javascript:mobileDirect.onFunctionResult(5,\"" + token + "\",false,null,false)", pageGot());

        // With the messaging manager's instance cleared, the page still gets an answer, with an
        // empty token.
        ReflectionHelpers.setStaticField(FirebaseMessagingManager.class, "_instance", null);
        common.getDeviceToken(6);
        assertEquals("javascript:mobileDirect.onFunctionResult(6,\"\",false,null,false)", pageGot());
    }

    /**
     * Longitude is fixed at 21 and the time is now, so only latitude and accuracy vary. As the
     * tests show, accuracy is what maxRatio is compared with.
     */
    private static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(21.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void currentLocationWithinTheRatioReachesThePage() {
        ShadowLocationManager gps = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // no settings: the first fix is taken
        common.getCurrentLocation(4, "null");
        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.0, 500f));
        assertTrue(pageGot().startsWith("javascript:mobileDirect.onFunctionResult(4,\"{\\\"locationInfo\\\":{\\\"latitude\\\":50,"));

        // 80 is over maxRatio 50, so the first fix gives no answer for id 3; 12.9 is within the
        // limit and is answered.
        common.getCurrentLocation(3, "{\"maxRatio\":50,\"timeout\":60000}");
        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 80f));
        assertFalse(pageGot().contains("onFunctionResult(3"));
        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.25, 12.9f));
        // The ratio is the accuracy cut to a whole number: 12.9 gives 12.
        assertTrue(pageGot().startsWith("javascript:mobileDirect.onFunctionResult(3,\"{\\\"locationInfo\\\":{\\\"latitude\\\":52.25,"
                + "\\\"longitude\\\":21,\\\"ratio\\\":12},\\\"errorInfo\\\":{\\\"errorState\\\":0,"));
    }

    @Test
    public void noLocationGivesTheErrorCode() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // a fix less accurate than asked for until the timeout
        common.getCurrentLocation(8, "{\"maxRatio\":10,\"timeout\":50}");
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 80f));
        // Real time passes beyond the 50 ms timeout before the answer is read.
        Thread.sleep(300);
        // errorState 1 when only fixes over maxRatio arrived before the timeout.
        assertTrue(pageGot().contains("\\\"errorState\\\":1,"));

        // GPS off, only the network: its first fix is skipped, then the timeout
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        common.getCurrentLocation(9, "{\"timeout\":50}");
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.5, 5f));
        Thread.sleep(300);
        String answer = pageGot();
        // errorState 4 when GPS is off and the timeout passes.
        assertTrue(answer.startsWith("javascript:mobileDirect.onFunctionResult(9,\"{\\\"errorInfo\\\":{\\\"errorState\\\":4,"));
        // the timers' threads end once they answered
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread timer = looper.getThread();
            // java.util.Timer names its threads Timer-N, which is how they are found among the
            // loopers' threads.
            if (timer.getName().startsWith("Timer-")) {
                timer.join(1000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void zoomIsSetOnTheUiThreadForThePagesScriptThread() throws Exception {
        List<Thread> touched = new ArrayList<>();
        // A WebView that records the thread of every getSettings() call.
        WebView page = new WebView(activity) {
            @Override public WebSettings getSettings() { touched.add(Thread.currentThread()); return super.getSettings(); }
        };
        // unblockZooming is called from a thread of its own, the way the page's script reaches the
        // bridge.
        Thread script = new Thread(new JSBridgeCommon(page, activity)::unblockZooming);
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the test's main thread touched the settings, and only once the main looper ran, so
        // the bridge hands the work to the UI thread.
        assertEquals(List.of(Thread.currentThread()), touched);
        // This read comes after the check, so it is not counted.
        assertTrue(page.getSettings().supportZoom());
    }

    @Test
    public void everyBridgeBlocksAndUnblocksZooming() {
        WebSettings settings = webView.getSettings();
        // All five objects the WebView holds, the initializer included, answer the same zoom
        // calls.
        for (String name : new String[]{"androidWebViewJavaScriptInterface", "mdCommonImpl", "mdCameraImpl", "mdGalleryImpl", "mdBinaryImpl"}) {
            JavaScriptToNativeBridge bridge = (JavaScriptToNativeBridge) shadowOf(webView).getJavascriptInterface(name);
            bridge.unblockZooming();
            // Unblocking turns on built-in zoom, zoom support and the on-screen controls; blocking
            // turns all three off.
            assertTrue(settings.getBuiltInZoomControls() && settings.supportZoom() && settings.getDisplayZoomControls());
            bridge.blockZooming();
            assertFalse(settings.getBuiltInZoomControls() || settings.supportZoom() || settings.getDisplayZoomControls());
        }
    }
}
