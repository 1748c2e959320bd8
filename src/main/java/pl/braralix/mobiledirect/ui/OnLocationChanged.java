/*
 * Callbacks for one location read: either a fix arrived or none could be obtained.
 */
package pl.braralix.mobiledirect.ui;

import android.location.Location;

public interface OnLocationChanged {

    void locationChanged(Location location) throws Exception;
    void noLocationAvailable() throws Exception;

}
