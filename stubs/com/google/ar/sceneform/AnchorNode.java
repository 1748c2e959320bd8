// Stand-in for Sceneform (a renderer, not rebuilt here): a node held at an ARCore anchor.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

public class AnchorNode extends Node {
    private final Anchor _anchor;

    public AnchorNode(Anchor anchor) {
        _anchor = anchor;
    }

    public Anchor getAnchor() {
        return _anchor;
    }
}
