// Stand-in for Sceneform (a renderer, not rebuilt here): the node a touch hit, or none.
package com.google.ar.sceneform;

public class HitTestResult {
    private final Node _node;

    HitTestResult(Node node) {
        _node = node;
    }

    public Node getNode() {
        return _node;
    }
}
