/*
 * Forwards each candidate point reported by the ZXing decoder to a ViewfinderView, which queues it
 * for drawing as a dot over the camera preview.
 */
package pl.braralix.mobiledirect.controls.barcodescanner.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Callback which adds a possible result point to the view finder.
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final ViewfinderView _viewfinderView;

    public ViewfinderResultPointCallback(final ViewfinderView viewfinderView) {
        this._viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(final ResultPoint point) {
        _viewfinderView.addPossibleResultPoint(point);
    }
}
