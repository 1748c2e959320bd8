/*
 * Checks and requests runtime permissions for an Activity, and opens the app's system settings
 * page. Requests are asynchronous, and their results arrive in the activity's
 * onRequestPermissionsResult with request code 222 for checkAllPermissions or 223 for
 * checkPermissions.
 */
package pl.braralix.mobiledirect.services;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Iterator;

public class PermissionManager {

    public static final int PERMISSIONS_MULTIPLE_REQUEST = 222;
    public static final int PERMISSIONS_REQUEST = 223;
    private static final int DENIED = 1;
    private static final int GRANTED = 0;
    private static final int BLOCKED_OR_NEVER_ASKED = 2;
    private static volatile PermissionManager _instance = null;

    public static PermissionManager getInstance() {
        if (_instance == null) {
            synchronized (PermissionManager.class) {
                if (_instance == null) {
                    _instance = new PermissionManager();
                }
            }
        }

        return _instance;
    }

    /**
     * A permission that is not granted and has no rationale to show was either never requested or
     * permanently refused. This check cannot tell the two apart, so both return
     * BLOCKED_OR_NEVER_ASKED.
     */
    private static int getPermissionStatus(@NonNull Activity activity, @NonNull String permission) {
        if (ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return BLOCKED_OR_NEVER_ASKED;
            }
            return DENIED;
        }

        return GRANTED;
    }

    /**
     * Requests all seven permissions whenever any of the three checked by hasAllPermissions is
     * missing; the system prompts only for those not yet granted.
     */
    public void checkAllPermissions(@NonNull Activity activity) {
        if (!hasAllPermissions(activity)) {
            ActivityCompat.requestPermissions(activity,
                    new String[] {
                            Manifest.permission.INTERNET,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    },
                    PERMISSIONS_MULTIPLE_REQUEST
            );
        }
    }

    public boolean checkPermissions(@NonNull Activity activity, @NonNull String... permissions) {
        boolean resp = true;
        int code = GRANTED;

        // The loop stops at the first permission that is not granted, and DENIED and
        // BLOCKED_OR_NEVER_ASKED are treated alike. For example, with CAMERA granted and
        // ACCESS_FINE_LOCATION denied, both are requested and false is returned. An empty list
        // returns true without any request.
        for(Iterator<String> i = Arrays.asList(permissions).iterator(); code == GRANTED && i.hasNext();){
            code = getPermissionStatus(activity, i.next());
        }

        if(code != GRANTED){
            ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST);
            resp = false;
        }

        return resp;
    }

    /**
     * Opens the system details page for this app, where the user can grant permissions that can no
     * longer be requested from a dialog.
     */
    public void showApplicationDetailSettings(@NonNull Activity activity) {
        if(activity.getApplicationContext() != null) {
            final String packageName = activity.getApplicationContext().getPackageName();
            if (packageName != null) {
                final Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", packageName, null));
                activity.startActivity(i);
            }
        }
    }

    private boolean hasAllPermissions(@NonNull Activity activity) {
        int internet = ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET);
        int writeSD = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int locationGPS = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted. For example, 0 + -1 + 0 = -1 fails the check.
        return internet +
            writeSD +
            locationGPS == PackageManager.PERMISSION_GRANTED;
    }
}
