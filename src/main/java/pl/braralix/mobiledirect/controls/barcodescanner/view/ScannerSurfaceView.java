package pl.braralix.mobiledirect.controls.barcodescanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A surface view to preview a camera image.
 */
public class ScannerSurfaceView extends SurfaceView {

    public ScannerSurfaceView(Context context) {
        this(context, null);
    }

    public ScannerSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // SurfaceView skips onDraw by default; this enables the drawing callback.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Doing nothing with this canvas right now
    }
}
