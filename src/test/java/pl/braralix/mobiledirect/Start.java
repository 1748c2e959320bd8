package pl.braralix.mobiledirect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pl.braralix.mobiledirect.ui.MainActivity;

/**
 * The app's start on Robolectric (see the README): launches MainActivity with the extras a
 * notification gives, taken from -DNAVIGATE_TO=... or -Durlaction=..., and prints the URL the
 * WebView was given and the JavaScript interfaces registered on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("NAVIGATE_TO") != null) {
            intent.putExtra("NAVIGATE_TO", System.getProperty("NAVIGATE_TO"));
        }
        if (System.getProperty("urlaction") != null) {
            intent.putExtra("urlaction", System.getProperty("urlaction"));
        }

        // setup() runs the activity through create, start and resume, so the URL it loads at start
        // is there to read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.md_web_view);
        System.out.println("URL: " + shadowOf(webView).getLastLoadedUrl());

        // MainActivity's field is read by name; renaming it fails here only at run time.
        List<String> names = ReflectionHelpers.getField(activity, "_interfaceNames");
        for (String name : names) {
            // Only names the WebView really holds are printed.
            if (shadowOf(webView).getJavascriptInterface(name) != null) {
                System.out.println("JavaScript interface: " + name);
            }
        }
    }
}
