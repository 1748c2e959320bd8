/*
 * Pairs each scene state with a fixed integer status id.
 */
package pl.zallatia.camera.util

enum class SceneStatus(val statusId: Int){
    NEW(0),
    EDIT(1),
    REVIEW(2),
    NEEDS_CORRECTION(3),
    REJECTED(4)
}
