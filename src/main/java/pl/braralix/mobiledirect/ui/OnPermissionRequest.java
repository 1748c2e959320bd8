/*
 * Callbacks for the outcome of a permission request: either all granted or refused.
 */
package pl.braralix.mobiledirect.ui;

public interface OnPermissionRequest {

    void permissionDone() throws Exception;
    void permissionRefuse() throws Exception;

}
