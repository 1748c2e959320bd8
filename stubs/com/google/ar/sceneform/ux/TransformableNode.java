// Stand-in for Sceneform's UX (a renderer, not rebuilt here): a node a user can select.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class TransformableNode extends Node {
    private final TransformationSystem _transformationSystem;

    public TransformableNode(TransformationSystem transformationSystem) {
        _transformationSystem = transformationSystem;
    }

    public void select() {
        _transformationSystem.select(this);
    }
}
