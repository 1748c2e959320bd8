/*
 * Exercises app services under Robolectric: notifications and the MainActivity URL a tap opens,
 * topic subscription toasts, and the HEAD request that names a served file's type. The
 * notification test sends through the app's NotificationManager, then fires each content intent
 * and builds the started activity to read the URL its web view loads. The file-type test runs a
 * local HTTP server that records request methods and answers each path with a chosen
 * Content-Disposition header, while servedType waits for the asynchronous callback.
 */
package pl.braralix.mobiledirect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.firebase.FirebaseMessagingManager;
import pl.braralix.mobiledirect.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // J17
    @Test
    public void notificationTapReopensMainActivityOnTheNotifiedItem() throws Exception {
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        // The NAVIGATE_TO JSON becomes the query of the opened URL, systemId=s&id=4.
        NotificationManager.sendNotification(app, "Audit", "Audit 4 is waiting", Map.of("NAVIGATE_TO", "{\"systemId\":\"s\",\"id\":4}"), null);
        NotificationManager.sendNotification(app, "News", "Nothing to open", null, null);
        assertEquals(2, shadowOf(manager).size());
        // Both use id 900, so the second replaces the first and the count rises to 3, not 4.
        NotificationManager.sendNotification(app, "Old", "Old task", Map.of("urlaction", "old"), 900);
        NotificationManager.sendNotification(app, "New", "New task", Map.of("urlaction", "new"), 900);
        assertEquals(3, shadowOf(manager).size());
        assertEquals("New", shadowOf(manager).getNotification(900).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mobile Direct Notification", manager.getNotificationChannel("mobile_direct_channel").getName().toString());

        Notification audit = notification(manager, "Audit 4 is waiting");
        assertEquals(R.mipmap.ic_launcher_round, audit.getSmallIcon().getResId());
        // A tap opens MainActivity on the start URL with the notification's data as query
        // parameters, so null data gives the bare URL.
        assertEquals("https://app.example", urlOpenedByTapping(notification(manager, "Nothing to open")));
        assertEquals("https://app.example?systemId=s&id=4", urlOpenedByTapping(audit));
        assertEquals("https://app.example?urlaction=new", urlOpenedByTapping(notification(manager, "New task")));
    }

    private static Notification notification(android.app.NotificationManager manager, String message) {
        // Finds a notification by its big text, which holds the message; get() fails the test when
        // none matches.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> message.equals(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()))
                .findFirst().get();
    }

    private String urlOpenedByTapping(Notification notification) throws Exception {
        // Fires the tap's PendingIntent, then builds the activity it started from that same intent
        // so its web view loads the URL.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = activity.findViewById(R.id.md_web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    // J18
    @Test
    public void topicSubscriptionToastsItsOutcome() {
        FirebaseMessagingManager.getInstance().subscribe(app, "news");
        // The outcome toast is shown through the main looper, so it is idled before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscribed to notifications", ShadowToast.getTextOfLatestToast());

        // A topic name with spaces is expected to fail.
        FirebaseMessagingManager.getInstance().subscribe(app, "news and weather");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Subscription to notifications failed", ShadowToast.getTextOfLatestToast());

        // With no context nothing is shown, so the count stays at the two earlier toasts.
        FirebaseMessagingManager.getInstance().subscribe(null, "audits");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // J19
    @Test
    public void servedFileTypeComesFromTheHeadAnswersFileName() throws Exception {
        // Adds the extensions' types to Robolectric's MIME map so lookups by extension can
        // succeed.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Covers a quoted name, an unquoted one, a header without a file name, a quoted name with
        // a space and a parameter after the name; /plain gets no header at all.
        Map<String, String> dispositions = Map.of("/report", "attachment; filename=\"report.pdf\"",
                "/photo", "inline; filename=photo.png", "/named", "attachment",
                "/spaced", "attachment; filename=\"my report.pdf\"", "/sized", "attachment; filename=photo.png; size=10");
        List<String> methods = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            String disposition = dispositions.get(exchange.getRequestURI().getPath());
            if (disposition != null) {
                exchange.getResponseHeaders().add("Content-Disposition", disposition);
            }
            // Status 200 with length -1 sends no body, which fits a HEAD answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("application/pdf", servedType(base + "/report"));
            assertEquals("image/png", servedType(base + "/photo"));
            assertNull(servedType(base + "/plain"));
            // A Content-Disposition without filename= names no type.
            assertNull(servedType(base + "/named"));
            assertEquals("application/pdf", servedType(base + "/spaced"));
            assertEquals("image/png", servedType(base + "/sized"));
            // Each of the six lookups sends exactly one HEAD request and no GET.
            assertEquals(List.of("HEAD", "HEAD", "HEAD", "HEAD", "HEAD", "HEAD"), methods);
        } finally {
            server.stop(0);
        }
    }

    private static String servedType(String url) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Runs the lookup asynchronously; its callback adds the type, or null, to got.
        new ServedFileType(url, got::add).execute();
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so a result
        // posted there is delivered.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback is expected, even when the type is null.
        assertEquals(1, got.size());
        return got.get(0);
    }
}
