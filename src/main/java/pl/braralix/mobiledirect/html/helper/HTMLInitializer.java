/*
 * Returns the contents of the "mobileDirect.js" asset as a string, read through FileManager with
 * the window used as the Android context.
 */
package pl.braralix.mobiledirect.html.helper;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.services.FileManager;

public class HTMLInitializer extends HTMLHelper {

	public HTMLInitializer(@NonNull IHTMLWindow window, @NonNull WebView wv, @NonNull JavaScriptToNativeBridge bridge) {
		super(window, wv, bridge);
	}

	public String init() {
		// The cast requires the window object to be a Context, otherwise it throws
		// ClassCastException.
		return new FileManager((Context) _window).getDataFromAsset("mobileDirect.js");
	}
}
