/*
 * Keeps a process-wide registry of CameraPictureProblem objects, keyed by id, in a companion map.
 * Problems are looked up by id or by a QualityWarning's warningId, and getQualityWarning maps a
 * problem back through QualityWarning.valueOf of its id.
 */
package pl.zallatia.camera.util

import pl.zallatia.camera.util.photoServices.QualityWarning

class CameraPictureProblemDefinitions {
    companion object {
        private val _definitions = HashMap<Int, CameraPictureProblem>()
        
        fun add(cameraPictureProblem: CameraPictureProblem) {
            // A later add with the same id replaces the earlier entry.
            _definitions[cameraPictureProblem.id] = cameraPictureProblem
        }

        fun get(id: Int): CameraPictureProblem? {
            return _definitions[id]
        }

        fun get(qualityWarning: QualityWarning): CameraPictureProblem? {
            return _definitions[qualityWarning.warningId]
        }

        fun isEmpty() = _definitions.isEmpty()
        
        fun clear(){
            _definitions.clear()
        }

        fun getQualityWarning(cameraPictureProblem: CameraPictureProblem): QualityWarning? {
            return QualityWarning.valueOf(cameraPictureProblem.id)
        }
    }
}
