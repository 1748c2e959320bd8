/*
 * Maps photo states to integer status ids and looks a state up from its id.
 */
package pl.zallatia.camera.util

enum class PhotoStatus(val statusId: Int) {
    NONE(-1),
    OK(0),
    NEW(1),
    WARNING(2),
    UPLOADED(3),
    ERROR(4),
    INACCESIBLE_FILE(100);


    companion object {
        /**
         * Scans all states in turn and returns null for an unmatched id.
         */
        fun valueOf(statusId: Int): PhotoStatus? {
            values().forEach {
                if (it.statusId == statusId)
                    return it
            }
            return null
        }
    }


}
