/*
 * Pairs each archive format with its file extension and a numeric id.
 */
package zennetro.gzxzextract.filesview.compressing

enum class CompressFormat(val extension: String, val id: Int) {
    SEVEN_ZIP(".7z", 0),
    XZ(".xz", 50),
    ZIP(".zip", 52)
}
