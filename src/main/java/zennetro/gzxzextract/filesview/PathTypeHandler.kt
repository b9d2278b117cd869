/*
 * Acts on the chosen extraction destination for the archive at model.path. HERE targets the
 * archive's parent folder, and FOLDER creates a sibling folder to use. TO hands off to the
 * fragment's picker and stops there. Otherwise an existing folder that is not known to be empty
 * asks before overwriting, and any other folder opens extraction directly.
 */
package zennetro.gzxzextract.filesview

import zennetro.gzxzextract.extractviews.ExtractPathType
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.log
import java.io.File

internal class PathTypeHandler(
    private var target: String?, private val model: FileModel, private var isOverwriteCheckNeeded: Boolean,
    private val fragment: FileManagerFragment
) :
    (ExtractPathType) -> Unit {
    override fun invoke(pathType: ExtractPathType) {
        when (pathType) {
            ExtractPathType.HERE -> {
                target = File(model.path).parent
                // Both target and this flag are instance vars, so their new values carry over to
                // later calls on the same handler.
                isOverwriteCheckNeeded = false
            }
            ExtractPathType.FOLDER -> {
                val file = File(model.path)
                val newDir =
                    File(file.parent, file.nameWithoutExtension.substringBeforeLast("."))
                if (!newDir.exists()) newDir.mkdirs()
                target = newDir.path
            }
            ExtractPathType.TO -> {
                fragment.showExtractInterface(model.path)
                isOverwriteCheckNeeded = false
            }
        }
        // TO leaves target unset, so returning here avoids building File(target) from a null
        // value.
        if (pathType == ExtractPathType.TO) return
        val targetDir = File(target)
        log(targetDir.path)
        // Ask before extracting into an existing folder unless it is known to be empty
        if (targetDir.exists() && targetDir.isDirectory && targetDir.list().let { it == null || it.isNotEmpty() } && isOverwriteCheckNeeded) {
            fragment.showOverwriteDialog(model.path, target!!)
            return
        }
        fragment.openExtractFragment(model.path, target!!)
    }
}
