/*
 * Integer request codes that tag startActivityForResult calls, so a returning result can be
 * matched to the request that produced it.
 */
package pl.braralix.mobiledirect.ui;

public class CallbackRequestCode {
    public static final int GPS_SETTINGS_REQUEST = 1;
    public static final int BARCODE_ACTIVITY_ID = 666;
    public static final int REQUEST_CHOOSE_FILE = 100;
    public static final int REQUEST_OPEN_GALLERY = 101;
    public static final int TAKE_PICTURE_SINGLE = 200;
    public static final int TAKE_PICTURE_MULTI = 201;
}
