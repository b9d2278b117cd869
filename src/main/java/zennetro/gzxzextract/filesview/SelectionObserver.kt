/*
 * Opens the fragment's selection interface when selection becomes true; false does nothing.
 */
package zennetro.gzxzextract.filesview

internal class SelectionObserver(private val fragment: FileManagerFragment) :
    (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected)
            fragment.showSelectionInterface()
    }

}
