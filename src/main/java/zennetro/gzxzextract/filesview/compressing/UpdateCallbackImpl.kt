/*
 * Adapts the library's UpdateCallback interface to two lambdas. Each getStream call reports the
 * file name to onNewFile, and each error message is logged and then passed to onError. Every other
 * progress, total, ratio and break hook ignores its arguments and returns 0.
 */
package zennetro.gzxzextract.filesview.compressing

import zennetro.gzxzextract.lib.UpdateCallback
import zennetro.gzxzextract.utils.log

class UpdateCallbackImpl(
        private val onError: (message: String) -> Unit,
        private val onNewFile: (name: String) -> Unit
): UpdateCallback {
    override fun getStream(name: String, isAnti: Boolean): Long {
        onNewFile.invoke(name)
        return 0
    }

    override fun scanProgress(numFolders: Long, numFiles: Long, path: String): Long {
        return 0
    }

    override fun checkBreak(): Long {
        // checkBreak and openCheckBreak always return 0, so this class never gives the caller a
        // different answer here.
        return 0
    }

    override fun openCheckBreak(): Long {
        return 0
    }

    override fun setCompleted(completeValue: Long): Long {
        return 0
    }

    override fun setTotal(total: Long): Long {
        return 0
    }

    override fun openSetCompleted(numFiles: Long, numBytes: Long): Long {
        return 0
    }

    override fun setOperationResult(operationResult: Long): Long {
        return 0
    }

    override fun setRatioInfo(inSize: Long, outSize: Long): Long {
        return 0
    }

    override fun addErrorMessage(message: String) {
        // Logging happens before onError is called, so the message is recorded even if the lambda
        // throws.
        log(message)
        onError.invoke(message)
    }

    override fun startArchive(name: String, updating: Boolean): Long {
        return 0
    }

    override fun setNumFiles(numFiles: Long): Long {
        return 0
    }
}
