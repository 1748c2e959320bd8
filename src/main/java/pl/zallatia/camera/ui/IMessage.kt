package pl.zallatia.camera.ui

/**
 * Ids of camera messages (MessageUtils.getMessage) next to those of CameraTranslations.
 */
interface IMessage {
    companion object {
        /**
         * const val makes these compile-time constants, readable from Java as static fields of
         * IMessage.
         */
        const val MSG_PHOTO_QUALITY_INCORRECT = 47
        const val MSG_BUTTON_REPEAT = 48
    }
}
