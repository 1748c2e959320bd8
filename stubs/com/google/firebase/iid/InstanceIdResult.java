// Stand-in for Firebase Instance ID's result (a cloud service that can't be reached here).
package com.google.firebase.iid;

import androidx.annotation.NonNull;

public class InstanceIdResult {
    private final String _token;

    InstanceIdResult(@NonNull String token) {
        _token = token;
    }

    @NonNull
    public String getToken() {
        return _token;
    }
}
