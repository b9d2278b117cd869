/*
 * Passes a name to the loading dialog's updateCompressFile inside a coroutine on the fragment's
 * lifecycle scope and main dispatcher, so the dialog is updated on the main thread.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.utils.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class UpdateCompressFileAction(
    private val fragment: FileManagerFragment,
    private val loadingDialog: LoadingDialog
) : (String) -> Unit {
    override operator fun invoke(name: String) {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            loadingDialog.updateCompressFile(name)
        }
    }
}
