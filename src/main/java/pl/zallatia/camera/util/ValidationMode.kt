/*
 * Names three validation modes, each carrying a numeric id.
 */
package pl.zallatia.camera.util

enum class ValidationMode(val modeId: Int) {
    WARNING(1), BLOCK(2), NONE(3)
}
