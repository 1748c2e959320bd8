/*
 * Contract for the screen hosting the HTML view: its Android context, the save, cancel and close
 * actions, and opening external URLs.
 */
package pl.braralix.mobiledirect.html;

import android.content.Context;

import androidx.annotation.NonNull;

public interface IHTMLWindow {

    Context getContext();
    void save() throws Exception;
    void saveAndBlock() throws Exception;
    void cancel() throws Exception;
    void close() throws Exception;
    void openExternalUrl(@NonNull String url);
}
