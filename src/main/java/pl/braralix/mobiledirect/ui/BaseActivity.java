/*
 * Common base for the app's activities. It answers permission results with a toast, keeps a
 * listener for activity results, opens a barcode scanner suited to the Android version and colors
 * the system bars. Subclasses call setStyle themselves, as BarcodeScannerActivity does before
 * setting its layout.
 */
package pl.braralix.mobiledirect.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import pl.zallatia.camera.CameraProperties;
import pl.zallatia.camera.ui.CameraActivity;
import pl.braralix.mobiledirect.R;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.StatusBarUtils;

public abstract class BaseActivity extends AppCompatActivity implements IActivity {
    /**
     * Set through setOnActivityResult. It has package access, so classes in this package can read
     * it directly.
     */
    OnActivityResult _activityResult;

    /**
     * Masks the screen layout down to its size class, and large and xlarge count as tablet. A
     * normal phone screen, size 2 against large at 3, returns false.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionAllow = true;

        // An empty result array, as when the request is cancelled, shows no message.
        if (grantResults.length > 0) {
            // Shows messages only for the two request codes of PermissionManager; any other
            // request code gets no message.
            if (requestCode == PermissionManager.PERMISSIONS_MULTIPLE_REQUEST || requestCode == PermissionManager.PERMISSIONS_REQUEST) {
                // The loop stops at the first denial. Results of granted then denied leave
                // permissionAllow false, and with two results the plural refusal message is shown.
                for (int i = 0; i < grantResults.length && permissionAllow; i++) {
                    permissionAllow = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

                if (permissionAllow) {
                    // Requests with one result use the singular text, and requests with several
                    // use the plural one.
                    if (grantResults.length == 1) {
                        Toast toast = Toast.makeText(this, getResources().getText(R.string.do_permission), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(this, getResources().getText(R.string.do_permissions), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    if (grantResults.length == 1) {
                        Toast toast = Toast.makeText(this, getResources().getText(R.string.do_not_permission), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(this, getResources().getText(R.string.do_not_permissions), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    public void setOnActivityResult(OnActivityResult activityResult) {
        _activityResult = activityResult;
    }

    @Override
    public void showBarcodeScanner() {
        // Below Android M the in-app scanner activity is used; from M on, the camera module's
        // activity in barcode mode is used. Both launches use BARCODE_ACTIVITY_ID, so the result
        // arrives under the same request code either way.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, BarcodeScannerActivity.class);
            startActivityForResult(intent, CallbackRequestCode.BARCODE_ACTIVITY_ID);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            CameraProperties cameraProperties = new CameraProperties(CameraProperties.PHOTO_MODE_BARCODE);
            // The barcode mode is passed both in the properties and as a separate extra.
            intent.putExtra("CAMERA_PHOTO_MODE", CameraProperties.PHOTO_MODE_BARCODE);
            intent.putExtra("CAMERA_PROPERTIES", cameraProperties);
            startActivityForResult(intent, CallbackRequestCode.BARCODE_ACTIVITY_ID);
        }
    }

    void setStyle() {
        // Status bar text and color change only above M, that is from Android N on. The navigation
        // bar color is set on every version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            StatusBarUtils.setTextColorDark(getWindow());
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar_background));
        }

        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBar_background));
    }
}
