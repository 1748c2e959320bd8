/*
 * Builds MainActivity with at most one start extra and reads the URL its WebView first loads. One
 * test checks that a NAVIGATE_TO JSON target becomes query parameters and that setup adds five
 * JavaScript bridges, loads the bold font, asks first for INTERNET and registers the
 * download-complete receiver. The other lists how each kind of extra shapes the start URL.
 */
package pl.braralix.mobiledirect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.receiver.DownloadBroadcastReceiver;
import pl.braralix.mobiledirect.services.FontManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A null key starts the activity with no extras; the value may be null or any string.
     */
    private static MainActivity start(String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (key != null) {
            intent.putExtra(key, value);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String startUrl(String key, String value) {
        WebView webView = start(key, value).findViewById(R.id.md_web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsThePageWithTheNotificationTargetAndRegistersTheBridges() {
        MainActivity activity = start("NAVIGATE_TO", "{\"systemId\":\"a\",\"typeId\":3,\"id\":7}");
        WebView webView = activity.findViewById(R.id.md_web_view);

        // The JSON fields become query parameters in the order systemId, typeId, id, appended to
        // the base address.
        assertEquals("https://app.example?systemId=a&typeId=3&id=7", shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"androidWebViewJavaScriptInterface", "mdCommonImpl", "mdCameraImpl", "mdGalleryImpl", "mdBinaryImpl"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        assertNotNull(FontManager.getInstance().getBoldFont());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.INTERNET));
        boolean receiverRegistered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The |= keeps the flag true once any registered receiver is a
            // DownloadBroadcastReceiver whose filter has ACTION_DOWNLOAD_COMPLETE.
            receiverRegistered |= wrapper.getBroadcastReceiver() instanceof DownloadBroadcastReceiver
                    && wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(receiverRegistered);
    }

    @Test
    public void startUrlRules() {
        assertEquals("https://app.example?urlaction=x", startUrl("urlaction", "x"));
        assertEquals("https://app.example", startUrl(null, null));
        // The literal string null gives no target, and a target with only id yields just that one
        // parameter.
        assertEquals("https://app.example", startUrl("NAVIGATE_TO", "null"));
        assertEquals("https://app.example?id=4", startUrl("NAVIGATE_TO", "{\"id\":4}"));
        // a typeId that is not a number drops every parameter
        assertEquals("https://app.example", startUrl("NAVIGATE_TO", "{\"systemId\":\"a\",\"typeId\":\"x\"}"));
    }
}
