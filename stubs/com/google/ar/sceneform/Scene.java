// Stand-in for Sceneform (a renderer, not rebuilt here): the scene's nodes and its listeners, told
// of every rendered frame and every touch.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene extends Node {
    private final List<OnUpdateListener> _updateListeners = new ArrayList<>();
    private final List<OnPeekTouchListener> _peekTouchListeners = new ArrayList<>();

    public void addChild(Node node) {
        node.setParent(this);
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        _updateListeners.add(listener);
    }

    public void addOnPeekTouchListener(OnPeekTouchListener listener) {
        _peekTouchListeners.add(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(_updateListeners)) listener.onUpdate(frameTime);
    }

    void dispatchTouch(MotionEvent motionEvent) {
        for (OnPeekTouchListener listener : new ArrayList<>(_peekTouchListeners)) {
            // The hit result always holds a null node here, where Sceneform tests the touch
            // against the scene's nodes.
            listener.onPeekTouch(new HitTestResult(null), motionEvent);
        }
    }

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    public interface OnPeekTouchListener {
        void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }
}
