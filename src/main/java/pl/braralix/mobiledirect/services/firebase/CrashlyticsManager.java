/*
 * Forwards errors to Firebase Crashlytics: a Throwable is recorded as a non-fatal exception, while
 * a string only goes into the log sent with reports.
 */
package pl.braralix.mobiledirect.services.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsManager
{
	public static void logException(@NonNull Throwable exception)
	{
		FirebaseCrashlytics.getInstance().recordException(exception);
	}

	public static void logException(@NonNull String exceptionTag)
	{
		FirebaseCrashlytics.getInstance().log(exceptionTag);
	}
}
