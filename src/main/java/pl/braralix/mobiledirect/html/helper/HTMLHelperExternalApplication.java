/*
 * Turns a URI string into an Android intent chosen by its scheme prefix, either to test whether
 * any installed activity can handle it (canOpenURL) or to launch it (openURL). Both methods trim
 * the input and branch on the same prefixes. Facebook "fb:" links without "//" are rewritten by
 * getFacebookUrl, which looks at the installed Facebook app's version code. The only shared state
 * is the context given at construction, which supplies the package manager and starts activities.
 * The two methods differ: canOpenURL also recognises teams.microsoft.com links and returns false
 * for any other scheme, while openURL sends every unmatched URI as a plain ACTION_VIEW.
 */
package pl.braralix.mobiledirect.html.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class HTMLHelperExternalApplication {
	private final static String FACEBOOK_WEB_ADDRESS = "https://www.facebook.com/";
	private final static int FACEBOOK_NEWER_VERSION = 3002850;

	private Context _context;

	public HTMLHelperExternalApplication(@NonNull Context context) {
		_context = context;
	}

	/**
	 * Check if URI link can be open in other application.
	 * @param uri with scheme.
	 * @return True if there is application to handle provided URI link. False otherwise.
	 */
	public boolean canOpenURL(final @Nullable String uri) {
		// A string of only spaces passes this check, trims to empty, matches no branch, and so
		// ends with a false result.
		if (uri == null || uri.isEmpty()) {
			return false;
		}

		final String adjustURI = uri.trim();
		Intent testIntent = null;
		if (MailTo.isMailTo(adjustURI)) {
			testIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(adjustURI));
		} else if (adjustURI.startsWith("fb:")) {
			String facebookURI = adjustURI.substring(3);
			if (facebookURI.contains("//")) {
				testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
			} else {
				testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookUrl(facebookURI)));
			}
		} else if (adjustURI.startsWith("skype:")) {
			testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		} else if (adjustURI.contains("teams.microsoft.com")) {
			testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		} else if (adjustURI.startsWith("geo:") || adjustURI.startsWith("google.streetview:") || adjustURI.startsWith("google.navigation:")) {
			testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
			// Restricting the intent to the Google Maps package makes resolveActivity return null
			// when that app is absent, even if another app handles geo: links.
			testIntent.setPackage("com.google.android.apps.maps");
		} else if (adjustURI.startsWith("tel:") || adjustURI.startsWith("sms:") || adjustURI.startsWith("smsto:")
		|| adjustURI.startsWith("mms:") || adjustURI.startsWith("mmsto:")) {
			testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		} else if (adjustURI.startsWith("photos-redirect:")) {
			testIntent = new Intent(Intent.ACTION_VIEW);
			// setDataAndType sets the URI and the MIME type together, because calling setType
			// after setData would clear the data again.
			testIntent.setDataAndType(Uri.parse(adjustURI), "image/*");
		}

		// Any prefix not listed above, for example "https:", leaves testIntent null and gives
		// false.
		return testIntent != null && testIntent.resolveActivity(_context.getPackageManager()) != null;
	}

	/**
	 * Does nothing for null or empty input, or when no activity resolves the built intent, so the
	 * caller gets no sign of failure.
	 */
	public void openURL(final @Nullable String uri) {
		if (uri == null  || uri.isEmpty()) {
			return;
		}

		final String adjustURI = uri.trim();
		Intent openURLIntent;
		if (MailTo.isMailTo(adjustURI)) {
			MailTo mailTo = MailTo.parse(adjustURI);
			openURLIntent = new Intent(Intent.ACTION_SENDTO);
			// Only the bare "mailto:" scheme goes in the data, and the parsed fields travel as
			// extras; the whole "to" part becomes a single array element.
			openURLIntent.setData(Uri.parse("mailto:"));
			openURLIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
			openURLIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			if (mailTo.getCc() != null)
				openURLIntent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
			openURLIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		} else if (adjustURI.startsWith("fb:")) {
			String facebookURI = adjustURI.substring(3);
			if (facebookURI.contains("//")) {
				openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
			} else {
				openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookUrl(facebookURI)));
			}
		} else if (adjustURI.startsWith("skype:")) {
			openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		} else if (adjustURI.startsWith("geo:") || adjustURI.startsWith("google.streetview:") || adjustURI.startsWith("google.navigation:")) {
			openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
			openURLIntent.setPackage("com.google.android.apps.maps");
		} else if (adjustURI.startsWith("tel:") || adjustURI.startsWith("sms:") || adjustURI.startsWith("smsto:")
		|| adjustURI.startsWith("mms:") || adjustURI.startsWith("mmsto:")) {
			openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		} else if (adjustURI.startsWith("photos-redirect:")) {
			openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
			openURLIntent.setDataAndType(Uri.parse(adjustURI), "image/*");
		} else {
			openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adjustURI));
		}

		if (openURLIntent.resolveActivity(_context.getPackageManager()) != null) {
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
			// setFlags also replaces any flags set earlier on the intent.
			openURLIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(openURLIntent);
		}
	}

	/**
	 * Get facebook url with ability to open in facebook application instead of equivalent in WebView.
	 * @param page page which you want bo open.
	 * @return Link to opening facebook application or web page.
	 */
	private @NonNull String getFacebookUrl(final @NonNull String page) {
		StringBuilder result = new StringBuilder();
		PackageManager packageManager = _context.getPackageManager();

		try {
			// Throws NameNotFoundException when the Facebook app is not installed, which skips
			// straight to the web fallback at the end.
			PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);

			/* Prepare ready to open certain site at Facebook application. */
			if (info.versionCode >= FACEBOOK_NEWER_VERSION) {
				result.append("fb://facewebmodal/f?href=");
				result.append(FACEBOOK_WEB_ADDRESS);
				result.append(page);
			} else {
				result.append("fb://page/");
				result.append(page);
			}

			/* Check if application can handle it. */
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.toString()));
			if (facebookIntent.resolveActivity(_context.getPackageManager()) != null) {
				return result.toString();
			}

			/* We are doomed to open certain page in web. */
			result.setLength(0);
			result = result.append(FACEBOOK_WEB_ADDRESS);
			result = result.append(page);
			return result.toString();
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		return result.append(FACEBOOK_WEB_ADDRESS).append(page).toString();
	}
}
