// Stand-in for ARCore (a device's AR service, not rebuilt here): the session's settings.
package com.google.ar.core;

public class Config {
    public enum FocusMode {FIXED, AUTO}

    public enum UpdateMode {BLOCKING, LATEST_CAMERA_IMAGE}

    public enum PlaneFindingMode {DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL}

    private FocusMode _focusMode = FocusMode.FIXED;
    private UpdateMode _updateMode = UpdateMode.BLOCKING;
    private PlaneFindingMode _planeFindingMode = PlaneFindingMode.HORIZONTAL;

    public Config(Session session) {
    }

    void copyFrom(Config other) {
        _focusMode = other._focusMode;
        _updateMode = other._updateMode;
        _planeFindingMode = other._planeFindingMode;
    }

    public FocusMode getFocusMode() {
        return _focusMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        _focusMode = focusMode;
    }

    public UpdateMode getUpdateMode() {
        return _updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        _updateMode = updateMode;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return _planeFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        _planeFindingMode = planeFindingMode;
    }
}
