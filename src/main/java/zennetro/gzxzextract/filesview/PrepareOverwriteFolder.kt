/*
 * Empties the result folder by deleting and recreating it, then on the main thread, once the
 * fragment is resumed, closes the loading dialog and opens extraction into that folder.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.whenResumed
import zennetro.gzxzextract.utils.LoadingDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileManagerFragment.prepareOverwriteFolder(
    loadingDialog: LoadingDialog,
    file: String,
    resultFolder: String
) {
    File(resultFolder).run {
        deleteRecursively()
        mkdirs()
    }

    withContext(Dispatchers.Main) {
        whenResumed {
            loadingDialog.dismiss()
            openExtractFragment(file, resultFolder)
        }
    }
}
