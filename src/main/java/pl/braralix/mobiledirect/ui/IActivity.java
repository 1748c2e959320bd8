/*
 * Contract an activity offers to other code: launching activities for a result, registering result
 * and permission listeners, opening the barcode scanner and reaching the content resolver.
 */
package pl.braralix.mobiledirect.ui;

import android.content.ContentResolver;
import android.content.Intent;

public interface IActivity {
    void startActivityForResult(Intent intent, int requestCode);

    void setOnActivityResult(OnActivityResult activityResult);

    void setOnPermissionRequest(OnPermissionRequest permissionRequest);

    void showBarcodeScanner();

    ContentResolver getContentResolver();
}
