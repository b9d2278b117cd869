/*
 * Destination choices the extract dialog reports, one per tappable row.
 */
package zennetro.gzxzextract.extractviews

enum class ExtractPathType {
    HERE,
    FOLDER,
    TO
}
