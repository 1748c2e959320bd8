/*
 * Receives an activity result forwarded with its request code, result code and intent.
 */
package pl.braralix.mobiledirect.ui;

import android.content.Intent;

import java.io.IOException;

public interface OnActivityResult {

    void closed(int requestCode, int resultCode, Intent data) throws IOException;
}
