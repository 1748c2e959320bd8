// Stand-in for Sceneform's ArFragment (a renderer, not rebuilt here): holds the ArSceneView and runs
// it while resumed.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.HitTestResult;

public class ArFragment extends Fragment {
    private ArSceneView _arSceneView;
    private final TransformationSystem _transformationSystem = new TransformationSystem();
    private final PlaneDiscoveryController _planeDiscoveryController = new PlaneDiscoveryController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _arSceneView = new ArSceneView(requireContext());
        return _arSceneView;
    }

    public ArSceneView getArSceneView() {
        return _arSceneView;
    }

    public TransformationSystem getTransformationSystem() {
        return _transformationSystem;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return _planeDiscoveryController;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts frames only. Unlike Sceneform's ArFragment, this makes no Session, so a caller
        // must give one.
        _arSceneView.resume();
    }

    @Override
    public void onPause() {
        _arSceneView.pause();
        super.onPause();
    }

    /** A touch the scene saw; a touch on no node would deselect the selected one. */
    public void onPeekTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
    }

    /** Called every frame while the camera tracks; the plane hint hides once tracking runs. */
    public void onUpdate(FrameTime frameTime) {
        _planeDiscoveryController.hide();
    }
}
