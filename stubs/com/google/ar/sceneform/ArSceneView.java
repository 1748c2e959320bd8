// Stand-in for Sceneform's view (a renderer, not rebuilt here): while resumed with a session it
// takes the session's frame on every display frame and tells the scene; nothing is drawn.
package com.google.ar.sceneform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends SurfaceView implements Choreographer.FrameCallback {
    private final Scene _scene = new Scene();
    private Session _session;
    private Frame _arFrame;
    private boolean _resumed;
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

    public void resume() {
        if (!_resumed) Choreographer.getInstance().postFrameCallback(this);
        _resumed = true;
    }

    public void pause() {
        _resumed = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!_resumed) return;
        if (_session != null) {
            _arFrame = _session.update();
            _scene.dispatchUpdate(new FrameTime(frameTimeNanos, _lastFrameNanos == 0 ? 0 : frameTimeNanos - _lastFrameNanos));
            _lastFrameNanos = frameTimeNanos;
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scene.dispatchTouch(event);
        return true;
    }
}
