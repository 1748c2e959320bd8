/*
 * Adjusts the status bar of a given Window: its height, background colour, whether content lays
 * out beneath it, and whether its icons are dark or light. Each change reads the current flags and
 * only adds or clears bits, so other flags survive.
 */
package pl.braralix.mobiledirect.services;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StatusBarUtils
{
	public static int getStatusBarHeight(@NonNull Context context)
	{
		int statusBarHeight = 0;
		// A resource id of 0 means the framework dimension was not found, and the height then
		// stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0)
		{
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}

		return statusBarHeight;
	}

	public static void setBackgroundColor(@NonNull Window window, @Nullable Integer color)
	{
		if (color != null)
		{
			// setStatusBarColor has no visible effect unless the window draws the system bar
			// backgrounds.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}

	public static void setFullTransparent(@NonNull Window window)
	{
		int oldVisibilityFlags = window.getDecorView().getSystemUiVisibility();
		// These two flags let the content lay out under the status bar.
		oldVisibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		window.getDecorView().setSystemUiVisibility(oldVisibilityFlags);

		setWindowFlag(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
	}

	public static void setTextColorBright(@NonNull Window window)
	{
		int visibilityFlags = window.getDecorView().getSystemUiVisibility();

		visibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

		window.getDecorView().setSystemUiVisibility(visibilityFlags);
	}

	public static void setTextColorDark(@NonNull Window window)
	{
		int visibilityFlags = window.getDecorView().getSystemUiVisibility();

		// The light-status-bar flag makes the system draw dark icons for a light background.
		visibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

		window.getDecorView().setSystemUiVisibility(visibilityFlags);
	}

	public static void setWindowFlag(@NonNull Window window, int bits, boolean on)
	{
		WindowManager.LayoutParams winParams = window.getAttributes();
		if (on)
		{
			winParams.flags |= bits;
		}
		else
		{
			winParams.flags &= ~bits;
		}

		// The changed flags only take effect once the attributes are written back.
		window.setAttributes(winParams);
	}
}
