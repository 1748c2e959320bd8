/*
 * Obtains one location fix on demand and hands it to every waiting listener. initialize must be
 * called with the activity first, because later calls cast the stored context to Activity and
 * IActivity. getLocation checks the location permission and calls start. start either opens the
 * location settings screen and resumes in closed, or registers network and GPS updates on the main
 * looper and schedules an optional timeout. The first fix that meets the accuracy limit, after the
 * first network fix is skipped, stops the updates and drains the listener list; the timeout, a
 * refused permission or no enabled provider drains it with noLocationAvailable instead.
 */
package pl.braralix.mobiledirect.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.braralix.mobiledirect.html.helper.LocationErrorCode;
import pl.braralix.mobiledirect.services.PermissionManager;
import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

public class UserLocationManager implements OnActivityResult {

    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * object.
     */
    private static volatile UserLocationManager _instance;
    /**
     * This is static and has no default; while it is null a read waits for its fix without a
     * timeout.
     */
    private static Integer _timeoutValue;

    /**
     * The activity passed to initialize, used as Activity and IActivity for permissions, the
     * settings screen and results.
     */
    private Context _context;
    private LocationManager _locationManager;
    /**
     * Listeners waiting for the current read; each one is removed as it is notified, so a single
     * read answers it once.
     */
    private List<OnLocationChanged> _locationListeners;
    private Timer _timer;
    private TimerTask _timerTask;
    /**
     * Largest accepted accuracy radius, compared after rounding; 0 accepts any fix.
     */
    private int _minimalAccuracyValue;
    /**
     * True from start until stop; start does nothing while it is set.
     */
    private boolean _isRunning;
    /**
     * While true, start never opens the location settings screen.
     */
    private boolean _isInBackground;
    /**
     * Reset by each start, so the first network fix of every run is skipped.
     */
    private boolean _isFirstReadNetwork = true;
    /**
     * Outcome flags of the last read, reset by getLocation and read by getLocationError.
     */
    private boolean _hasLocation;
    private boolean _noLocationAvailable;


    private UserLocationManager() {
        this._locationListeners = new ArrayList<>();
    }


    public static UserLocationManager getInstance() {
        if (_instance == null) {
            synchronized (UserLocationManager.class) {
                if (_instance == null) {
                    _instance = new UserLocationManager();
                }
            }
        }
        return _instance;
    }


    public void abortAll() {
        this._locationListeners.clear();

        this.stop();
    }


    /**
     * The read keeps running while other listeners wait and stops only when the last one is
     * removed.
     */
    public void abortListenLocationChanged(OnLocationChanged onLocationChanged) {
        this.removeOnLocationChangedListener(onLocationChanged);

        if (this._locationListeners.isEmpty()) {
            this.stop();
        }
    }


    /**
     * Null is ignored, and the same listener added twice is notified twice.
     */
    public void addOnLocationChanged(OnLocationChanged onLocationChanged) {
        if (onLocationChanged != null) {
            this._locationListeners.add(onLocationChanged);
        }
    }


    @Override
    public void closed(int requestId, int resultCode, Intent data) {
        // Returning from the location settings screen
        if (requestId == CallbackRequestCode.GPS_SETTINGS_REQUEST) {

            // After returning from the settings screen, the read resumes 500 ms later on the main
            // thread.
            final Activity activity = ((Activity) this._context);
            activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
                // start set _isRunning before it opened the settings screen and nothing stopped
                // it, so it is cleared here; otherwise start would return at once.
                this.setIsRunning(false);

                // start(false) keeps the settings screen from opening again; when the permission
                // is missing the start waits for a granted result, and a refusal leaves the read
                // stopped.
                if (!PermissionManager.getInstance().checkPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ((IActivity) activity).setOnPermissionRequest(new OnPermissionRequest() {
                        @Override
                        public void permissionDone() {
                            start(false);
                        }

                        @Override
                        public void permissionRefuse() {
                        }
                    });
                } else {
                    start(false);
                }
            }, 500));
        }
    }


    public void getLocation() {
        // Clears the previous outcome so getLocationError describes only this read.
        _noLocationAvailable = false;
        _hasLocation = false;

        final Activity activity = ((Activity) this._context);
        if (!PermissionManager.getInstance().checkPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ((IActivity) activity).setOnPermissionRequest(new OnPermissionRequest() {
                @Override
                public void permissionDone() {
                    start(true);
                }

                @Override
                public void permissionRefuse() throws Exception {
                    noLocationAvailable();
                }
            });
        } else {
            this.start(true);
        }
    }


    public LocationErrorCode getLocationError() {
        // Branches are checked in order and the first match wins. For example, after a timeout
        // with the permission granted and GPS on, no fix was stored, so the final branch gives
        // FEW_ACCURATE_READING_LOCATION.
        LocationErrorCode errorCode = LocationErrorCode.NO_ERROR;

        final Activity activity = ((Activity) this._context);

        if (!PermissionManager.getInstance().checkPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION) && !_hasLocation) {
            errorCode = LocationErrorCode.NO_LOCATION_DEACTIVATED_LOCATION;
        } else if (!this.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) && !_hasLocation) {
            errorCode = LocationErrorCode.NO_LOCATION_OFF_GPS_MODULE;
        } else if ((!this.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) && !this.getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) || _hasLocation) {
            if(_noLocationAvailable) {
                errorCode = LocationErrorCode.NO_READ_LOCATION;
            } else if(!_hasLocation) {
                errorCode = LocationErrorCode.NO_LOCATION_OTHER_PROBLEMS;
            }
        } else {
            errorCode = LocationErrorCode.FEW_ACCURATE_READING_LOCATION;
        }

        return errorCode;
    }


    public LocationManager getLocationManager() {
        return this._locationManager;
    }


    public void initialize(Context context) {
        // Must run before any other call that uses the location manager or the context.
        this._locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this._context = context;
    }


    public boolean isRunning() {
        return this._isRunning;
    }


    public void removeOnLocationChangedListener(OnLocationChanged onLocationChanged) {
        if (onLocationChanged != null) {
            this._locationListeners.remove(onLocationChanged);
        }
    }


    public void setMinimalAccuracyValue(int minimalAccuracyValue) {
        this._minimalAccuracyValue = minimalAccuracyValue;
    }


    public void setTimeoutValue(Integer timeoutValue) {
        // Static, so it applies to every later start; Timer.schedule treats it as a delay in
        // milliseconds.
        UserLocationManager._timeoutValue = timeoutValue;
    }


    private boolean isInBackground() {
        return this._isInBackground;
    }


    public void setInBackground(boolean inBackground) {
        this._isInBackground = inBackground;
    }


    private boolean isLocationAcceptable(Location location) {
        // Accuracy is rounded first: 12.6 becomes 13, which is accepted with a limit of 15 and
        // rejected with a limit of 10.
        int currentAccuracy = Math.round(location.getAccuracy());
        return this._minimalAccuracyValue == 0 || currentAccuracy <= this._minimalAccuracyValue;
    }


    private void locationChanged(Location location) throws Exception {
        this._noLocationAvailable = false;

        // Each listener is removed before its callback, so it is told once; an exception from one
        // listener propagates and leaves the rest queued.
        while (!this._locationListeners.isEmpty()) {
            OnLocationChanged onLocationChanged = this._locationListeners.remove(0);
            onLocationChanged.locationChanged(location);
        }
    }


    private void noLocationAvailable() throws Exception {
        // Marks the read as failed for getLocationError, then drains the listeners the same way
        // locationChanged does.
        this._noLocationAvailable = true;

        while (!this._locationListeners.isEmpty()) {
            OnLocationChanged onLocationChanged = this._locationListeners.remove(0);
            onLocationChanged.noLocationAvailable();
        }
    }


    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(@NonNull Location location) {
            // Accuracy is tested first and && short-circuits, so an inaccurate first network fix
            // does not use up the skip; rejected fixes leave the updates running.
            if (isLocationAcceptable(location) && !skipFirstNetworkLocation(location)) {
                // Updates are removed and the timer is cancelled before the listeners run, so no
                // second fix or timeout follows.
                stop();

                try {
                    _hasLocation = true;

                    UserLocationManager.this.locationChanged(location);
                } catch (Exception e) {
                    CrashlyticsManager.logException(e);
                }
            }
        }

        public void onProviderDisabled(@NonNull String provider) {
        }

        public void onProviderEnabled(@NonNull String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    private void receivePositionFromLocationDevice() {
        try {
            if (this._locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Every enabled provider feeds the same listener with no minimum time or distance,
                // and callbacks run on the main looper; a SecurityException is logged.
                this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener, Looper.getMainLooper());
            }

            if (this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException ex) {
            CrashlyticsManager.logException(ex);
        }
    }


    private synchronized void setIsRunning(boolean isRunning) {
        this._isRunning = isRunning;
    }


    // The first network fix after starting is ignored
    private boolean skipFirstNetworkLocation(Location location) {
        boolean skip = false;

        // Only network fixes are checked; GPS fixes pass and leave the flag unchanged.
        if (location.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER) && _isFirstReadNetwork) {
            skip = true;
            _isFirstReadNetwork = false;
        }
        return skip;
    }


    final void start(boolean showSettingsAlert) {
        if (!this._isRunning) {
            this.setIsRunning(true);

            final IActivity activity = ((IActivity) this._context);

            // The settings screen opens only in the foreground, only when asked for, and only when
            // both providers are off; its result comes back through closed.
            if (!this.isInBackground() && (showSettingsAlert && !this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !this._locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Registers this manager for the result before the screen starts.
                activity.setOnActivityResult(this);
                activity.startActivityForResult(intent, CallbackRequestCode.GPS_SETTINGS_REQUEST);
            } else if (this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this._locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this._isFirstReadNetwork = true;
                this.receivePositionFromLocationDevice();
                this._timer = new Timer();

                // Gives up when no acceptable location arrives before the timeout
                this._timerTask = new TimerTask() {
                    // Runs on the timer thread, so noLocationAvailable listeners are called there
                    // rather than on the main thread.
                    public void run() {
                        // Timer threads have no looper; one is prepared so that listener code
                        // creating Handlers can run. Looper.loop runs what they posted that is due,
                        // then quits, so this thread ends.
                        Looper.prepare();
                        stop();

                        try {
                            UserLocationManager.this.noLocationAvailable();
                        } catch (Exception e) {
                            CrashlyticsManager.logException(e);
                        }

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                };
                // With no timeout set, the task is built but never scheduled.
                if (_timeoutValue != null) {
                    _timer.schedule(_timerTask, _timeoutValue);
                }
            } else {
                // No provider is enabled and no settings screen was shown, so the read fails at
                // once; stop then clears _isRunning.
                try {
                    this.noLocationAvailable();
                    this.stop();
                } catch (Exception e) {
                    CrashlyticsManager.logException(e);
                }
            }
        }
    }


    private void stop() {
        // Has no effect unless a read is running, so calling it again after a fix or timeout
        // changes nothing.
        if (this._isRunning) {
            this.setIsRunning(false);

            if (this._timerTask != null) {
                this._timerTask.cancel();

                // The Timer is cancelled as well, which ends its thread; start creates a new one
                // for the next read.
                this._timer.cancel();
                this._timer.purge();
            }

            this._locationManager.removeUpdates(this.locationListener);
        }
    }
}
