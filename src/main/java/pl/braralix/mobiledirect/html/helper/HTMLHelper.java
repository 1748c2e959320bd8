/*
 * Base helper for an HTML window's native features. It holds the window, its WebView and a bridge
 * that runs JavaScript, and forwards cancel, close, save and saveAndBlock to the window. It also
 * fills JSONObjects for results. Results reach the page as a javascript: URL that calls a
 * mobileDirect function with a callback id, two values and two flags telling the page whether each
 * value is serialized JSON.
 */
package pl.braralix.mobiledirect.html.helper;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.braralix.mobiledirect.html.IHTMLWindow;
import pl.braralix.mobiledirect.html.JavaScriptToNativeBridge;
import pl.braralix.mobiledirect.services.BitmapManager;

public class HTMLHelper
{
	@NonNull
	protected final IHTMLWindow _window;
	@NonNull
	protected final WebView _webView;
	@NonNull
	private final JavaScriptToNativeBridge _javaScriptToNativeBridge;

	public HTMLHelper(@NonNull IHTMLWindow window, @NonNull WebView webView, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
	{
		this._window = window;
		this._webView = webView;
		this._javaScriptToNativeBridge = javaScriptToNativeBridge;
	}

	/**
	 * Returns null when the file is null, missing or unreadable. Otherwise it reads the file into
	 * a buffer sized from file.length() and stores BitmapManager's string for the bytes and
	 * extension. The extension is the text after the last dot, so "a.b.jpg" gives "jpg", and a
	 * name without a dot yields the whole name.
	 */
	protected static JSONObject putBase64IntoJSONObject(@Nullable File file, JSONObject json, String name) throws IOException
	{
		JSONObject result = null;
		if (null != file && file.exists())
		{
			if (!file.canRead())
			{
				return result;
			}

			byte[] b = new byte[(int) file.length()];
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file)))
			{
				inputStream.read(b, 0, b.length);
			}
			final String fileName = file.getName();
			final String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
			result = putValueIntoJSONObject(json, name, BitmapManager.byteToBase64String(extension, b));
		}

		return result;
	}

	/**
	 * Null becomes JSONObject.NULL so the key stays with a JSON null instead of being removed.
	 * Exceptions from put are printed and swallowed, and the same object is returned.
	 */
	protected static JSONObject putValueIntoJSONObject(JSONObject json, String name, Object value)
	{
		if (value == null)
		{
			value = JSONObject.NULL;
		}

		try
		{
			json.put(name, value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * An exception from the window is printed here instead of reaching the caller, as in the three
	 * forwarders below.
	 */
	public void cancel()
	{
		try
		{
			_window.cancel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void close()
	{
		try
		{
			_window.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void save()
	{
		try
		{
			_window.save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void saveAndBlock()
	{
		try
		{
			_window.saveAndBlock();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected Context getWindowContext()
	{
		return _window.getContext();
	}

	void returnFunctionResult(int callbackId, @Nullable Object value, @Nullable Object value2)
	{
		returnFunctionResult(callbackId, value, value2, "mobileDirect.onFunctionResult");
	}

	void returnFunctionResultWithoutUnregisterCallback(int callbackId, @Nullable Object value, @Nullable Object value2)
	{
		returnFunctionResult(callbackId, value, value2, "mobileDirect.onFunctionResultWithoutUnregisterCallback");
	}

	void unregisterCallback(int callbackId)
	{
		String code = "javascript:mobileDirect.unregisterCallback(" + callbackId + ")";
		_javaScriptToNativeBridge.runJavascriptCode(code);
	}

	/**
	 * JSONObject and JSONArray values become text flagged as JSON, then, like any String, are
	 * quoted as a string literal; numbers, booleans and null pass through String.valueOf. For
	 * callbackId 7, value {"a":1} and value2 null the call is
	 * mobileDirect.onFunctionResult(7,"{\"a\":1}",true,null,false).
	 */
	private void returnFunctionResult(int callbackId, @Nullable Object value, @Nullable Object value2, @NonNull String functionName)
	{
		boolean isArray = false;

		if (value instanceof JSONObject || value instanceof JSONArray)
		{
			value = value.toString();
			isArray = true;
		}

		if (value instanceof String)
		{
			value = JSONObject.quote((String) value);
		}

		boolean isArray2 = false;
		if (value2 instanceof JSONObject || value2 instanceof JSONArray)
		{
			value2 = value2.toString();
			isArray2 = true;
		}

		if (value2 instanceof String)
		{
			value2 = JSONObject.quote((String) value2);
		}

		String strValue = String.valueOf(value);
		String strValue2 = String.valueOf(value2);

		String code = "javascript:" + functionName + "(" + callbackId + "," + strValue + "," + isArray + "," + strValue2 + "," + isArray2 + ")";
		_javaScriptToNativeBridge.runJavascriptCode(code);
	}
}
