/*
 * Relays camera results that arrive through LocalBroadcastManager to one OnCameraReceived
 * callback, tagging each with the call id given in setOnCameraReceived. The four closing actions
 * unregister this receiver before the callback runs, so later broadcasts no longer reach it.
 */
package pl.braralix.mobiledirect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import pl.zallatia.camera.CameraService;
import pl.zallatia.camera.util.PhotoData;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class CameraReceiver extends BroadcastReceiver {
    private OnCameraReceived _onCameraReceived;
    private int _callId;

    public void onReceive(Context context, Intent intent) {
        // A missing intent or extra leaves action at -1, which matches no case; the receiver then
        // stays registered and the callback still gets -1 with null photo data.
        int action = -1;
        PhotoData photoData = null;

        if(intent != null) {
            action = intent.getIntExtra("CAMERA_ACTION", -1);
        }

        if(intent != null) {
            photoData = intent.getParcelableExtra("PHOTO_DATA");
        }


        // The cases have no break, so all four actions fall through to the same unregister call.
        switch (action) {
            case CameraService.ACTION_CANCEL_AND_CLOSE:
            case CameraService.ACTION_COMPLETE_LATER:
            case CameraService.ACTION_FINISH_AND_BLOCK:
            case CameraService.ACTION_QUIT_AND_REJECT_AUDIT:
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        if(_onCameraReceived != null) {
            // An IOException from the callback is logged to Crashlytics and does not leave
            // onReceive.
            try {
                _onCameraReceived.onCameraReceived(action, photoData, _callId);
            }catch (IOException e){
                CrashlyticsManager.logException(e.getMessage());
            }
        }
    }

    public void setOnCameraReceived(@NonNull OnCameraReceived _onCameraReceived, int callId) {
        this._onCameraReceived = _onCameraReceived;
        _callId = callId;
    }
}
