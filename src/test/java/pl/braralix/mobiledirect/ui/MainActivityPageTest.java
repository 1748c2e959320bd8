/*
 * Runs MainActivity under Robolectric and calls its WebView's chrome client, WebView client and
 * download listener directly, as the WebView would, then checks the intents, toasts, loads and
 * callbacks that follow. Each test first calls start, which grants the given permissions, builds
 * the activity and drains what its setup started, so later getNext calls see only what the test
 * itself caused. Five flows are covered: file inputs answered from a chooser, downloads enqueued
 * and then opened or reported, mail, phone and SMS links together with load errors, back
 * navigation across an external page, and permission answers. Small helpers build the fake chooser
 * params, requests and errors these clients take, and complete hands a finished-download broadcast
 * to the single registered receiver.
 */
package pl.braralix.mobiledirect.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.webView.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {
    /**
     * Set by start; a test that calls start again replaces both this and the WebView.
     */
    private MainActivity activity;
    private WebView webView;

    /**
     * Permissions are granted before the activity is built, so its setup already sees them; with
     * no arguments nothing is granted here.
     */
    private void start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.md_web_view);
        // The start's own permission request is set aside.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        // Plain starts made during setup are dropped too; both loops stop at the first null, so
        // both queues are empty afterwards.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /**
     * Fake FileChooserParams holding only a mode and a single accept type; capture is off and
     * title, filename hint and createIntent are null, so the results depend on mode and type
     * alone.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String acceptType) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Opens a file input with answers::add as the callback, so every answer the page would get,
     * null included, is appended to answers in order. The call must return true and start, for
     * result, an ACTION_CHOOSER with request code 100; it is returned so the test can answer it
     * through receiveResult.
     */
    private ShadowActivity.IntentForResult showChooser(List<Uri[]> answers, int mode, String acceptType) {
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params(mode, acceptType)));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    // J12
    @Test
    public void fileInputGetsTheCameraPhotoThePickedFilesOrNull() {
        // All three permissions are granted, so the chooser may offer the camera as well as the
        // file picker.
        start(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        // The chained assignment gives the fake camera app the same package and class name;
        // registering it for ACTION_IMAGE_CAPTURE makes the capture intent resolve.
        camera.activityInfo.packageName = camera.activityInfo.name = "com.example.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> answers = new ArrayList<>();

        // First input, an image type in single mode: the selection is a GET_CONTENT for openable
        // files of that type, and the first initial intent captures into a JPEG_ file that already
        // exists in the app's external Pictures folder.
        ShadowActivity.IntentForResult chooser = showChooser(answers, MODE_OPEN, "image/*");
        Intent selection = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, selection.getAction());
        assertEquals("image/*", selection.getType());
        assertTrue(selection.hasCategory(Intent.CATEGORY_OPENABLE));
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.isFile() && photo.getName().startsWith("JPEG_"));
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // A RESULT_OK with no data intent is read as a camera shot, so the page gets the prepared
        // photo's URI.
        shadowOf(activity).receiveResult(chooser.intent, RESULT_OK, null);
        assertEquals(photo.getPath(), answers.get(0)[0].getPath());

        // A picked document comes back as the result's data and reaches the page as a one-element
        // array.
        chooser = showChooser(answers, MODE_OPEN, "application/pdf");
        shadowOf(activity).receiveResult(chooser.intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, answers.get(1));

        chooser = showChooser(answers, MODE_OPEN_MULTIPLE, "");
        selection = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", selection.getType());
        assertTrue(selection.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.parse("content://media/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(activity).receiveResult(chooser.intent, RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, answers.get(2));

        chooser = showChooser(answers, MODE_OPEN, "image/*");
        // A cancelled chooser answers the page with null, not an empty array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
        // A second chooser answers the pending one with null; without the permissions none is shown.
        showChooser(answers, MODE_OPEN, "image/*");
        // second collects the answer of the chooser shown next, which is still pending when the
        // camera permission is withdrawn.
        List<Uri[]> second = new ArrayList<>();
        showChooser(second, MODE_OPEN, "image/*");
        assertNull(answers.get(4));
        // With CAMERA denied the input is refused: the call returns false, the pending chooser is
        // answered null, no chooser starts and the permission is asked again with request code
        // 223.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params(MODE_OPEN, "image/*")));
        assertNull(second.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(223, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A late result for code 100 finds no pending callback, so answers keeps its five entries:
        // photo, document, the pair, the cancel and the replaced chooser.
        activity.onActivityResult(100, RESULT_OK, new Intent().setData(Uri.parse("content://media/9")));
        assertEquals(5, answers.size());
    }

    // J13
    @Test
    public void pageDownloadIsEnqueuedThenOpenedOrReportedAsFailed() {
        // Only storage permissions are granted; the cookie is set for the download's host so it
        // can be copied into the request.
        start(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie("https://app.example", "session=abc");
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);

        // The listener gets URL, user agent, content disposition, MIME type and length as the
        // WebView passes them. The title is the disposition's filename, the MIME type is kept, and
        // the site's cookie, under a lowercase cookie header, and the user agent become request
        // headers.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/files/7", "Agent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // The request is found through the id lastDownloadId returns, as the enqueued id is not
        // visible to the test.
        long reportId = lastDownloadId(downloads);
        DownloadManager.Request request = shadowOf(downloads).getRequest(reportId);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));

        // With the status set to successful before the completion broadcast, the receiver toasts
        // and starts a chooser whose wrapped ACTION_VIEW points at DownloadManager's URI for the
        // file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(reportId);
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(downloads.getUriForDownloadedFile(reportId), view.getData());
        // A file given by its path in Downloads goes to the viewer through the app's FileProvider.
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/my notes.txt");
        DownloadService.openDownloadedAttachment(activity, Uri.fromFile(saved), "text/plain");
        view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // For example, my notes.txt under Downloads maps to the provider's downloads path with the
        // space encoded as %20.
        assertEquals("content://pl.braralix.mobiledirect.provider/downloads/my%20notes.txt", view.getDataString());

        // With no user agent and no disposition, the title falls back to the URL's last path
        // segment, notes.txt.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/files/notes.txt", null, null, "text/plain", 5);
        long notesId = lastDownloadId(downloads);
        assertEquals("notes.txt", shadowOf(shadowOf(downloads).getRequest(notesId)).getTitle().toString());
        // A failed status gives a failure toast, opens nothing and writes a log line under the
        // FirebaseCrashlytics tag naming the status.
        shadowOf(shadowOf(downloads).getRequest(notesId)).setStatus(DownloadManager.STATUS_FAILED);
        complete(notesId);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.msg.equals("Download failed\nSTATUS_FAILED, null")));

        // A broadcast for a download that isn't there matches no row and shows nothing.
        int toasts = ShadowToast.shownToastCount();
        // Only two downloads were enqueued here, so no row has this id and the toast count must
        // not change.
        complete(notesId + 100);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * Scans every row and keeps the largest COLUMN_ID, taken as the download just enqueued;
     * returns -1 when the table is empty, and try-with-resources closes the cursor.
     */
    private static long lastDownloadId(DownloadManager downloads) {
        long id = -1;
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) id = Math.max(id, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        return id;
    }

    // The system delivers the broadcast to the receiver MainActivity registered, with the activity as its context.
    private void complete(long id) {
        Intent broadcast = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast);
        // Exactly one receiver must match ACTION_DOWNLOAD_COMPLETE; calling onReceive directly
        // makes its effects visible as soon as complete returns.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(activity, broadcast);
    }

    // J14
    @Test
    public void mailTelAndSmsLinksGoToAppsAndNetworkErrorsShowTheOfflinePage() {
        // No permissions are granted; none of these link or error paths asks for one.
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A mailto link is handled in the app: the call returns true and an ACTION_SENDTO carries
        // the address, cc, subject and body split from the query, with %20 decoded to a space.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ann@example.com?subject=Hi&cc=bob@example.com&body=See%20you"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"bob@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
        // tel and sms links are passed on unchanged as ACTION_VIEW of the same URI.
        for (String link : new String[]{"tel:+48123456789", "sms:+48123456789"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link), intent.getData());
        }
        // Web links return false so the WebView loads them itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/list"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no app for a link nothing opens, and the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+48123456789"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ann@example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host-lookup error swaps in the offline page even though the fake request is not for
        // the main frame; its retry link is the Referer with & escaped as &amp;.
        client.onReceivedError(webView, request("https://app.example/img.png", "https://app.example/list?a=1&b=2"), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href=\"https://app.example/list?a=1&amp;b=2\""));
        // An empty Referer falls back to the failed request's own URL.
        client.onReceivedError(webView, request("https://app.example/x?q=\"1\"", ""), error(WebViewClient.ERROR_CONNECT));
        // The quotes in that URL come out as &quot;, so the href attribute stays closed.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("href=\"https://app.example/x?q=&quot;1&quot;\""));
        // Other errors leave the page to the WebView.
        webView.loadUrl("https://app.example/list");
        // After a TIMEOUT nothing new is loaded, so the last loaded URL is still the one loaded
        // just before.
        client.onReceivedError(webView, request("https://app.example/y", null), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals("https://app.example/list", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Fake sub-resource GET whose only header is Referer, which may be given as empty or null.
     */
    private static WebResourceRequest request(String url, String referer) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", referer); }
        };
    }

    /**
     * Fake error carrying the given code; its description is only a label built from that code.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_" + code; }
        };
    }

    // J15
    @Test
    public void backLeavesAnExternalPageThenLeavesTheAppAtTheFirstPage() {
        // The WebView is not really loading here, so each visit is pushed with pushEntryToHistory
        // to give back navigation something to walk.
        start();
        focusPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An app URL is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/home"));
        shadowOf(webView).pushEntryToHistory("https://app.example/home");

        // openExternalUrl's work is run by idling the main looper; the external page turns
        // built-in zoom on.
        activity.openExternalUrl("https://docs.example/a");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).pushEntryToHistory("https://docs.example/a");
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // Following a link inside the external site adds a second external entry.
        client.shouldOverrideUrlLoading(webView, "https://docs.example/b");
        shadowOf(webView).pushEntryToHistory("https://docs.example/b");

        // Back walks the history: zoom stays on at docs/a, goes off once on the app page, and only
        // the third back, with nothing behind, finishes the activity.
        activity.onBackPressed();
        assertEquals("https://docs.example/a", webView.getUrl());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        activity.onBackPressed();
        assertEquals("https://app.example/home", webView.getUrl());
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A WebView with no page to go back to leaves the app.
        start();
        // start replaced activity and webView, so the fresh WebView needs its frame and focus
        // again.
        focusPage();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Laid out and touched, the WebView gets a size and the focus, as its provider gives them on a device.
    private void focusPage() {
        // The super_ calls reach the View's own setFrame and requestFocus; the frame is 480 by 800
        // and focus moving down must be taken.
        WebView.PrivateAccess provider = webView.new PrivateAccess();
        provider.super_setFrame(0, 0, 480, 800);
        assertTrue(provider.super_requestFocus(View.FOCUS_DOWN, null));
    }

    // J16
    @Test
    public void permissionAnswersShowTheirToastAndTellTheWaitingRequestOnce() {
        // Started with nothing granted, the activity asks with request code 222; asked keeps that
        // list so results can be given for the same permissions.
        start();
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        List<String> told = new ArrayList<>();
        OnPermissionRequest waiting = new OnPermissionRequest() {
            public void permissionDone() { told.add("done"); }
            public void permissionRefuse() { told.add("refused"); }
        };
        // PERMISSION_GRANTED is 0, so a fresh int array reports every permission as granted.
        int[] allGranted = new int[asked.length];
        String[] camera = {CAMERA};

        // The waiting listener is told once and then dropped: the repeated grant adds no second
        // done.
        activity.setOnPermissionRequest(waiting);
        activity.onRequestPermissionsResult(222, asked, allGranted);
        assertEquals("Permissions granted", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(222, asked, allGranted);
        assertEquals(List.of("done"), told);

        activity.setOnPermissionRequest(waiting);
        // Denying one permission is enough for the plural denied toast and a refusal; indexing [1]
        // needs at least two requested permissions.
        int[] oneDenied = allGranted.clone();
        oneDenied[1] = PERMISSION_DENIED;
        activity.onRequestPermissionsResult(222, asked, oneDenied);
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("done", "refused"), told);

        // Other request codes and a cancelled request (no results) show nothing and keep the listener.
        activity.setOnPermissionRequest(waiting);
        int toasts = ShadowToast.shownToastCount();
        // Code 1 is not handled, and an empty result array for 223 is a cancelled request; neither
        // toasts nor clears the listener, as the refusal that follows shows.
        activity.onRequestPermissionsResult(1, camera, new int[]{PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(223, camera, new int[0]);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // For 223 a single permission is reported with singular toasts; the grant afterwards still
        // toasts but the listener, cleared by the refusal, is not told again.
        activity.onRequestPermissionsResult(223, camera, new int[]{PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("done", "refused", "refused"), told);
        activity.onRequestPermissionsResult(223, camera, new int[]{PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals(3, told.size());
    }
}
