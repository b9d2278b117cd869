/*
 * Compresses the fragment's selected files into a new archive with the given name, format and
 * level, and is called as a plain function. A loading dialog stays up while the work runs off the
 * main thread. Afterwards the file list is refreshed, or an error toast is shown.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.MainActivity
import zennetro.gzxzextract.R
import zennetro.gzxzextract.filesview.compressing.CompressFormat
import zennetro.gzxzextract.filesview.compressing.UpdateCallbackImpl
import zennetro.gzxzextract.utils.CompressHelper
import zennetro.gzxzextract.utils.Constants
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.log
import zennetro.gzxzextract.utils.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

internal class CompressSelectedAction(private val fragment: FileManagerFragment) : (String,
    CompressFormat,
    Constants.ELevel) -> Unit {
    override fun invoke(
        filename: String,
        compressFormat: CompressFormat,
        compressLevel: Constants.ELevel
    ) {
        // The job runs in the fragment's lifecycle scope, so it is cancelled when that lifecycle
        // ends; requireContext throws if the fragment is already detached.
        fragment.lifecycleScope.launch {
            val progressDialog = LoadingDialog(fragment.requireContext())
            progressDialog.show()
            // Only the compression moves to the IO dispatcher; the code after it resumes on the
            // scope's main dispatcher to touch the UI.
            val result = withContext(Dispatchers.IO) {
                // The archive is placed under the path at the end of navigationList, e.g.
                // "/sdcard/Docs" plus "a.zip" gives "/sdcard/Docs/a.zip"; only items still flagged
                // isSelected are packed, and both callbacks share the dialog.
                CompressHelper.compress(
                    File(
                        "${fragment.navigationList.last()}/$filename"
                    ),
                    fragment.adapter.getSelectedItems()
                        .filter { it.isSelected }.map { it.path }.toTypedArray(),
                    compressLevel,
                    compressFormat,
                    UpdateCallbackImpl(
                        ShowCompressErrorAction(fragment, progressDialog),
                        UpdateCompressFileAction(fragment, progressDialog)
                    )
                )
            }
            log("ARCHIVE RESULT: $result")
            progressDialog.dismiss()
            // A positive result counts as failure; a context null check guards against detaching
            // during compression.
            if (result > 0) {
                fragment.context?.toast(fragment.getString(R.string.error_archive_compress))
            } else {
                fragment.refresh()
                (fragment.activity as? MainActivity)?.showInterstitial()
            }
            // Selection mode ends after both success and failure.
            fragment.selectionActionMode?.finish()
        }
    }
}
