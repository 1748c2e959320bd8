// Stand-in for Sceneform's view (a renderer, not rebuilt here): while resumed with a session it
// takes the session's frame about 30 times a second and tells the scene; nothing is drawn.
package com.google.ar.sceneform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends SurfaceView {
    private static final long FRAME_MILLIS = 33;
    private final Scene _scene = new Scene();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _renderFrame = this::renderFrame;
    private Session _session;
    private Frame _arFrame;
    private long _lastFrameNanos;

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return _scene;
    }

    public Session getSession() {
        return _session;
    }

    public void setupSession(Session session) {
        _session = session;
    }

    public Frame getArFrame() {
        return _arFrame;
    }

    /**
     * Only restarts the frame timer here, while Sceneform's resume also resumes the ARCore session
     * and can throw when the camera is not available.
     */
    public void resume() {
        _handler.removeCallbacks(_renderFrame);
        _handler.postDelayed(_renderFrame, FRAME_MILLIS);
    }

    public void pause() {
        _handler.removeCallbacks(_renderFrame);
    }

    private void renderFrame() {
        long now = SystemClock.elapsedRealtimeNanos();
        if (_session != null) {
            _arFrame = _session.update();
            _scene.dispatchUpdate(new FrameTime(now, _lastFrameNanos == 0 ? 0 : now - _lastFrameNanos));
            _lastFrameNanos = now;
        }
        _handler.postDelayed(_renderFrame, FRAME_MILLIS);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scene.dispatchTouch(event);
        return true;
    }
}
