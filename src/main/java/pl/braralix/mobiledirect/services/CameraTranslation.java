/*
 * Builds a CameraTranslations object for the camera library by copying localized strings from the
 * app's resources under each message key the library defines. Each call creates a new object and
 * reads every string through the given context, so the texts follow that context's current locale.
 * After a locale change, the method must be called again to get the new texts.
 */
package pl.braralix.mobiledirect.services;

import android.content.Context;

import androidx.annotation.NonNull;

import pl.zallatia.camera.util.CameraTranslations;
import pl.braralix.mobiledirect.R;

public class CameraTranslation {
    public static CameraTranslations getCameraTranslations(@NonNull Context context){
        CameraTranslations cameraTranslations = new CameraTranslations();

        // Review screen texts: finishing, accepting, accepting despite warnings, retaking, and the
        // headings for required conditions and reasons.
        cameraTranslations.setMessage(CameraTranslations.FINISH, context.getResources().getString(R.string.finish));
        cameraTranslations.setMessage(CameraTranslations.ACCEPT, context.getResources().getString(R.string.review_btn_accept));
        cameraTranslations.setMessage(CameraTranslations.ACCEPT_ANYWAY, context.getResources().getString(R.string.review_btn_accept_anyway));
        cameraTranslations.setMessage(CameraTranslations.RETAKE, context.getResources().getString(R.string.review_btn_retake));
        cameraTranslations.setMessage(CameraTranslations.REQUIRED_CONDITIONS, context.getResources().getString(R.string.required_conditions_text));
        cameraTranslations.setMessage(CameraTranslations.REASONS, context.getResources().getString(R.string.reasons_text));
        // Text shown while a photo is analysed, followed by the photo quality warnings and the
        // notice that orientation changes are not allowed.
        cameraTranslations.setMessage(CameraTranslations.PHOTO_ANALYZE_IN_PROGRESS, context.getResources().getString(R.string.review_progress_info));
        cameraTranslations.setMessage(CameraTranslations.OVEREXPOSED, context.getResources().getString(R.string.warning_overexposed));
        cameraTranslations.setMessage(CameraTranslations.LOW_LIGHT, context.getResources().getString(R.string.warning_low_light));
        cameraTranslations.setMessage(CameraTranslations.BLURRY, context.getResources().getString(R.string.warning_blurry));
        cameraTranslations.setMessage(CameraTranslations.ORIENTATION_CHANGE_FORBIDDEN, context.getResources().getString(R.string.orientation_change_forbidden));
        // Texts for the scene layout chooser.
        cameraTranslations.setMessage(CameraTranslations.SCENE_CHOOSE_SCEENE_LAYOUT, context.getResources().getString(R.string.choose_scene_layout));
        cameraTranslations.setMessage(CameraTranslations.SCENE_OR, context.getResources().getString(R.string.choose_scene_or));
        cameraTranslations.setMessage(CameraTranslations.SCENE_FINISH, context.getResources().getString(R.string.choose_scene_finish));
        // Finish dialog texts. Three of the option keys share their suffixes with the
        // CameraService actions that make CameraReceiver unregister.
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_TITLE, context.getResources().getString(R.string.finish_dialog_title));
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_FINISH_AND_BLOCK, context.getResources().getString(R.string.finish_dialog_finish_and_block));
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_COMPLETE_LATER, context.getResources().getString(R.string.finish_dialog_complete_later));
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_QUIT_AND_REJECT_AUDIT, context.getResources().getString(R.string.finish_dialog_quit_and_reject_audit));
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_CANCEL, context.getResources().getString(R.string.finish_dialog_cancel));
        // Generic yes and no answers, then the title and message of the cancel confirmation
        // dialog.
        cameraTranslations.setMessage(CameraTranslations.YES, context.getResources().getString(R.string.yes));
        cameraTranslations.setMessage(CameraTranslations.NO, context.getResources().getString(R.string.no));
        cameraTranslations.setMessage(CameraTranslations.CANCEL_DIALOG_TITLE, context.getResources().getString(R.string.cancel_dialog_title));
        cameraTranslations.setMessage(CameraTranslations.CANCEL_DIALOG_MESSAGE, context.getResources().getString(R.string.cancel_dialog_message));
        // Further analysis warnings for incorrect exposure and for stitching errors.
        cameraTranslations.setMessage(CameraTranslations.INCORRECT_EXPOSITION, context.getResources().getString(R.string.warning_incorrect_exposition));
        cameraTranslations.setMessage(CameraTranslations.STITCHING_ERROR, context.getResources().getString(R.string.warning_stitching_error));
        // Location permission outcome messages, the plane discovery hint, and the denial texts for
        // camera and storage permissions.
        cameraTranslations.setMessage(CameraTranslations.LOCATION_PERMISSION_GRANTED, context.getResources().getString(R.string.location_permission_granted));
        cameraTranslations.setMessage(CameraTranslations.LOCATION_PERMISSION_DENIED, context.getResources().getString(R.string.location_permission_denied));
        cameraTranslations.setMessage(CameraTranslations.PLANE_DISCOVERY_INSTRUCTION, context.getResources().getString(R.string.plane_discovery_instruction));
        cameraTranslations.setMessage(CameraTranslations.CAMERA_PERMISSION_DENIED, context.getResources().getString(R.string.camera_permission_denied));
        cameraTranslations.setMessage(CameraTranslations.STORAGE_PERMISSION_DENIED, context.getResources().getString(R.string.storage_permission_denied));
        // Generic button labels and the prompts to switch between horizontal and vertical
        // orientation.
        cameraTranslations.setMessage(CameraTranslations.CANCEL, context.getResources().getString(R.string.cancel));
        cameraTranslations.setMessage(CameraTranslations.SAVE, context.getResources().getString(R.string.save));
        cameraTranslations.setMessage(CameraTranslations.CLOSE, context.getResources().getString(R.string.close));
        cameraTranslations.setMessage(CameraTranslations.SWITCH_TO_HORIZONTAL, context.getResources().getString(R.string.switch_to_horizontal));
        cameraTranslations.setMessage(CameraTranslations.SWITCH_TO_VERTICAL, context.getResources().getString(R.string.switch_to_vertical));
        cameraTranslations.setMessage(CameraTranslations.BACK, context.getResources().getString(R.string.back));
        // A fourth finish dialog option, for finishing and showing the outcome.
        cameraTranslations.setMessage(CameraTranslations.FINISH_DIALOG_FINISH_AND_SHOW_OUTCOME, context.getResources().getString(R.string.finish_dialog_finish_and_show_outcome));

        return cameraTranslations;
    }
}
