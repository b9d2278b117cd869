/*
 * Holds one file-list entry: its name, path, kind, extension and two display flags.
 */
package zennetro.gzxzextract.utils

data class FileModel(
    var title: String,
    var path: String,
    var isDirectory: Boolean = false,
    var extension: String,
    var isBackRow: Boolean = false,
    var isSelected: Boolean = false
)
