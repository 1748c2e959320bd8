// Stand-in for Firebase Instance ID, a cloud service that can't be reached here: the token is made
// once for the install and kept in the app's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    @NonNull
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", 0);
        String token = preferences.getString("token", null);

        if (token == null) {
            // A local random UUID; the real token comes from the server.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }

        return Tasks.forResult(new InstanceIdResult(token));
    }
}
