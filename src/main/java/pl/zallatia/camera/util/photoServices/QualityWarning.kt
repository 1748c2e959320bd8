/*
 * Lists picture quality outcomes with numeric ids. valueOf(Int) scans every entry in order and
 * returns null for an id that no entry carries.
 */
package pl.zallatia.camera.util.photoServices

enum class QualityWarning(val warningId: Int) {
    OK(0),
    BLURRY(1),
    OVEREXPOSED(2),
    LOW_LIGHT(3),
    INCORRECT_EXPOSITION(4),
    STITCHING_ERROR(5),
    UNKNOWN_ERROR(6);

    companion object {
        fun valueOf(warningId: Int): QualityWarning? {
            for (warning in values()) {
                if (warning.warningId == warningId) {
                    return warning
                }
            }
            return null
        }
    }
}
