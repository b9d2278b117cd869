/*
 * Reports a failed compression by closing the loading dialog and, if the fragment still has a
 * context, toasting the archive-compress error string, all launched on the fragment's lifecycle
 * scope.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.toast
import kotlinx.coroutines.launch

internal class ShowCompressErrorAction(
    private val fragment: FileManagerFragment,
    private val loadingDialog: LoadingDialog
) : (String) -> Unit {

    override operator fun invoke(fileName: String) {
        fragment.lifecycleScope.launch {
            loadingDialog.dismiss()

            fragment.context?.toast(fragment.getString(R.string.error_archive_compress))
        }
    }
}
