/*
 * Deletes one file as a no-argument callback: a coroutine on the fragment's lifecycle scope shows
 * a loading dialog, runs the delete, closes the dialog and refreshes the listing.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.StorageWorkUtils
import kotlinx.coroutines.launch

internal class DeleteFileAction(
    private val fragment: FileManagerFragment,
    private val file: FileModel
) : () -> Unit {

    override operator fun invoke() {

        fragment.lifecycleScope.launch {

            LoadingDialog(fragment.requireContext()).apply {

                show()

                StorageWorkUtils.delete(file)

                dismiss()

                // Refresh comes after the delete so the listing no longer shows the file.
                fragment.refresh()
            }
        }
    }
}
