package pl.braralix.mobiledirect.services;

import android.content.Context;

import androidx.annotation.NonNull;

import pl.zallatia.camera.util.CameraTranslations;
import pl.braralix.mobiledirect.R;

/**
 * Builds the camera library's text table from app string resources; the indices are keys fixed by
 * that library and must stay paired with these strings.
 */
public class CameraTranslation {
    public static CameraTranslations getCameraTranslations(@NonNull Context context){
        CameraTranslations cameraTranslations = new CameraTranslations();

        cameraTranslations.setMessage(0,  context.getResources().getString(R.string.finish));
        cameraTranslations.setMessage(1,  context.getResources().getString(R.string.review_btn_accept));
        cameraTranslations.setMessage(2,  context.getResources().getString(R.string.review_btn_accept_anyway));
        cameraTranslations.setMessage(3,  context.getResources().getString(R.string.review_btn_retake));
        cameraTranslations.setMessage(4,  context.getResources().getString(R.string.required_conditions_text));
        cameraTranslations.setMessage(5,  context.getResources().getString(R.string.reasons_text));
        cameraTranslations.setMessage(6,  context.getResources().getString(R.string.review_progress_info));
        cameraTranslations.setMessage(7,  context.getResources().getString(R.string.warning_overexposed));
        cameraTranslations.setMessage(8,  context.getResources().getString(R.string.warning_low_light));
        cameraTranslations.setMessage(9,  context.getResources().getString(R.string.warning_blurry));
        cameraTranslations.setMessage(10, context.getResources().getString(R.string.orientation_change_forbidden));
        cameraTranslations.setMessage(11, context.getResources().getString(R.string.choose_scene_layout));
        cameraTranslations.setMessage(12, context.getResources().getString(R.string.choose_scene_or));
        cameraTranslations.setMessage(13, context.getResources().getString(R.string.choose_scene_finish));
        // Indices 14 to 17, 34 and 38 are not set here.
        cameraTranslations.setMessage(18, context.getResources().getString(R.string.finish_dialog_title));
        cameraTranslations.setMessage(19, context.getResources().getString(R.string.finish_dialog_finish_and_block));
        cameraTranslations.setMessage(20, context.getResources().getString(R.string.finish_dialog_complete_later));
        cameraTranslations.setMessage(21, context.getResources().getString(R.string.finish_dialog_quit_and_reject_audit));
        cameraTranslations.setMessage(22, context.getResources().getString(R.string.finish_dialog_cancel));
        cameraTranslations.setMessage(23, context.getResources().getString(R.string.yes));
        cameraTranslations.setMessage(24, context.getResources().getString(R.string.no));
        cameraTranslations.setMessage(25, context.getResources().getString(R.string.cancel_dialog_title));
        cameraTranslations.setMessage(26, context.getResources().getString(R.string.cancel_dialog_message));
        cameraTranslations.setMessage(27, context.getResources().getString(R.string.warning_incorrect_exposition));
        cameraTranslations.setMessage(28, context.getResources().getString(R.string.warning_stitching_error));
        cameraTranslations.setMessage(29, context.getResources().getString(R.string.location_permission_granted));
        cameraTranslations.setMessage(30, context.getResources().getString(R.string.location_permission_denied));
        cameraTranslations.setMessage(31, context.getResources().getString(R.string.plane_discovery_instruction));
        cameraTranslations.setMessage(32, context.getResources().getString(R.string.camera_permission_denied));
        cameraTranslations.setMessage(33, context.getResources().getString(R.string.storage_permission_denied));
        cameraTranslations.setMessage(35, context.getResources().getString(R.string.cancel));
        cameraTranslations.setMessage(36, context.getResources().getString(R.string.save));
        cameraTranslations.setMessage(37, context.getResources().getString(R.string.close));
        cameraTranslations.setMessage(39, context.getResources().getString(R.string.switch_to_horizontal));
        cameraTranslations.setMessage(40, context.getResources().getString(R.string.switch_to_vertical));
        cameraTranslations.setMessage(41, context.getResources().getString(R.string.back));
        cameraTranslations.setMessage(42, context.getResources().getString(R.string.finish_dialog_finish_and_show_outcome));

        return cameraTranslations;
    }
}
