/*
 * Drives CameraActivity through a Robolectric ActivityController while a LocalBroadcastManager
 * receiver, registered by the constructor on the APP_RECEIVER action, collects each intent it
 * hears in arrival order. start closes any earlier activity and clears what was heard, and pause
 * and resume act on the current activity. Each use must end with release, so the receiver is taken
 * off the shared manager. Intents from send go out on the CAMERA_RECEIVER action, and the main
 * looper is idled so they are delivered before the caller goes on.
 */
package pl.zallatia.camera.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.zallatia.camera.CameraProperties;

/**
 * Plays the program that starts the camera library: it starts CameraActivity, sends the host's
 * broadcasts (APP_ACTION) and hears the camera's (CAMERA_ACTION).
 */
class CameraHost extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onReceive and emptied only by start, so codes and last see what the current
     * activity sent.
     */
    final List<Intent> heard = new ArrayList<>();
    private ActivityController<CameraActivity> controller;

    /**
     * Grants the permissions the camera asks for, so an activity started later finds them.
     */
    CameraHost() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("pl.zallatia.camera.intent.action.APP_RECEIVER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        heard.add(intent);
    }

    Intent intent(int photoMode, CameraProperties properties, Parcelable cameraData) {
        return new Intent(app, CameraActivity.class).putExtra("CAMERA_PHOTO_MODE", photoMode)
                .putExtra("CAMERA_PROPERTIES", properties).putExtra("CAMERA_DATA", cameraData);
    }

    /** Starts the camera after closing the one before, which leaves the shared PhotoHolder clear. */
    CameraActivity start(Intent intent) {
        close();
        heard.clear();
        // setup takes the activity through create, start and resume, so it is on screen when
        // returned.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        return controller.get();
    }

    void close() {
        // Pauses, stops and destroys in the order of a real finish; the controller is then
        // dropped, so a second close does nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** The user leaves the camera for another app, or comes back to it. */
    void pause() {
        // Throws a NullPointerException if no activity was started or it was already closed.
        controller.pause();
    }

    void resume() {
        controller.resume();
    }

    void release() {
        close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    /** A host broadcast: APP_ACTION and the extras given as name, value pairs. */
    void send(int appAction, Object... extras) {
        Intent intent = new Intent("pl.zallatia.camera.intent.action.CAMERA_RECEIVER").addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("APP_ACTION", appAction);
        // Extras come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is none of the three types, null included, goes in as a Parcelable, so
        // any other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(name, (int) value);
            else if (value instanceof Boolean) intent.putExtra(name, (boolean) value);
            else if (value instanceof String) intent.putExtra(name, (String) value);
            else intent.putExtra(name, (Parcelable) value);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it here runs the
        // camera's receiver before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // An intent with no CAMERA_ACTION extra shows as -1.
        for (Intent intent : heard) codes.add(intent.getIntExtra("CAMERA_ACTION", -1));
        return codes;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing was heard.
        return heard.get(heard.size() - 1);
    }

    /** Lets the camera's capture and photo-saving threads finish their work, then the UI thread. */
    static void settle() {
        for (String name : new String[]{"CameraBackground", "PhotoAddBackground"}) {
            // Every live thread with the name is idled, and the cast takes such threads to be
            // HandlerThreads; the main looper is idled last so it runs anything the background
            // work posted to it.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name) && thread.isAlive()) shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
