// Stand-in for Sceneform's UX (a renderer, not rebuilt here): selects the nodes a user moves.
package com.google.ar.sceneform.ux;

public class TransformationSystem {
    private TransformableNode _selectedNode;

    public TransformableNode getSelectedNode() {
        return _selectedNode;
    }

    void select(TransformableNode node) {
        _selectedNode = node;
    }
}
