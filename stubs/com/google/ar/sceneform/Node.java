// Stand-in for Sceneform (a renderer, not rebuilt here): an object of the scene, which draws its
// renderable (nothing is drawn here).
package com.google.ar.sceneform;

import com.google.ar.sceneform.rendering.Renderable;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private Node _parent;
    private final List<Node> _children = new ArrayList<>();
    private Renderable _renderable;

    public Node getParent() {
        return _parent;
    }

    public void setParent(Node parent) {
        if (_parent != null) _parent._children.remove(this);
        _parent = parent;
        if (parent != null) parent._children.add(this);
    }

    public List<Node> getChildren() {
        // Live and modifiable, unlike Sceneform's read-only list.
        return _children;
    }

    public Renderable getRenderable() {
        return _renderable;
    }

    public void setRenderable(Renderable renderable) {
        _renderable = renderable;
    }
}
