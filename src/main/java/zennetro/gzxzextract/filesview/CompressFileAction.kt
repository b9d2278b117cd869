/*
 * Compresses the file at model.path into an archive beside it, named by the user. The work runs on
 * the fragment's lifecycle scope behind a loading dialog, and CompressHelper.compress runs on the
 * IO dispatcher. Progress and error callbacks post back to the lifecycle scope to update the
 * dialog or show a toast. When compress returns, the dialog closes and a result above zero shows
 * an error; otherwise the file list refreshes.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.R
import zennetro.gzxzextract.filesview.compressing.CompressFormat
import zennetro.gzxzextract.filesview.compressing.UpdateCallbackImpl
import zennetro.gzxzextract.utils.CompressHelper
import zennetro.gzxzextract.utils.Constants
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.log
import zennetro.gzxzextract.utils.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CompressFileAction(
    private val fragment: FileManagerFragment,
    private val model: FileModel
) : (String, CompressFormat, Constants.ELevel) -> Unit {
    override fun invoke(
        filename: String,
        compressFormat: CompressFormat,
        compressLevel: Constants.ELevel
    ) {
        fragment.lifecycleScope.launch {
            val dialog =
                LoadingDialog(fragment.requireContext())
            dialog.show()
            val itemFile = File(model.path)
            val result = withContext(Dispatchers.IO) {
                val outputFile =
                    File(itemFile.path.substringBeforeLast("/") + "/" + filename)
                // Only the one selected file is passed as input.
                val files = arrayOf(itemFile.path)

                CompressHelper.compress(outputFile, files, compressLevel, compressFormat,
                    UpdateCallbackImpl(
                        { e ->
                            fragment.lifecycleScope.launch {
                                dialog.dismiss()
                                fragment.context?.toast(fragment.getString(R.string.error_archive_compress))
                            }
                        }
                    ) { s ->
                        fragment.lifecycleScope.launch(
                            Dispatchers.Main
                        ) {
                            dialog.updateCompressFile(
                                s
                            )
                        }
                    }
                )
            }

            log("ARCHIVE RESULT: $result")
            dialog.dismiss()
            // Zero or negative results count as success and reload the listing.
            if (result > 0) {
                fragment.context?.toast(fragment.getString(R.string.error_archive_compress))
            } else {
                fragment.refresh()
            }
        }
    }
}
