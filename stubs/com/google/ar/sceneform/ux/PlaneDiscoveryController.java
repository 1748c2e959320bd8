// Stand-in for Sceneform's UX (a renderer, not rebuilt here): shows or hides the hint to move the
// phone until a plane is found.
package com.google.ar.sceneform.ux;

import android.view.View;

public class PlaneDiscoveryController {
    private View _instructionView;

    public void setInstructionView(View view) {
        _instructionView = view;
    }

    public void show() {
        if (_instructionView != null) _instructionView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (_instructionView != null) _instructionView.setVisibility(View.GONE);
    }
}
