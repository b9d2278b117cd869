/*
 * Turns the native extractor's ExtractCallback calls into events for an ExtractResult listener.
 * Most progress and query methods only log and return 0 or echo their input. Totals, completed
 * amounts, errors and operation results are forwarded to callback. Password handling links two
 * threads. The extraction thread calls cryptoGetTextPassword, asks the listener for a password,
 * and then polls isPassSet until setPasswordFromDialog or guiSetPassword stores a value. The
 * callback must be assigned before extraction starts, because events that arrive while it is null
 * are dropped.
 */
package zennetro.gzxzextract.extractfragment

import zennetro.gzxzextract.lib.ExtractCallback
import zennetro.gzxzextract.utils.log
import java.util.concurrent.atomic.AtomicBoolean

class ExtractCallbackImp : ExtractCallback {
    /**
     * Stays null until a password is supplied. guiGetPassword reports "" while it is null.
     */
    private var archivePassword: String? = null
    /**
     * Set from the UI thread and polled from the extraction thread.
     */
    private val isPassSet = AtomicBoolean(false)

    /**
     * The password is written before the flag is set. The flag's atomic set and get order these
     * two writes, so the polling thread sees this password once it reads true.
     */
    fun setPasswordFromDialog(password: String?) {
        archivePassword = password
        isPassSet.set(true)
    }

    override fun guiSetPassword(pass: String?) {
        log("calling SetPassword")
        // A null password counts as a cancel. The flag stays unset.
        if(pass == null) callback?.onCancelled()
        else {
            archivePassword = pass
            isPassSet.set(true)
        }
    }

    override fun guiGetPassword() = archivePassword ?: ""

    /**
     * True for any stored password, including an empty one.
     */
    override fun guiIsPasswordSet() = archivePassword != null

    override fun extractResult(result: Long) {
        log("extract result: $result")
    }

    override fun openResult(name: String?, result: Long, encrypted: Boolean) {
        log("open result: $name, $result, $encrypted")
    }

    override fun beforeOpen(name: String?) {}

    /**
     * Echoes the count back unchanged.
     */
    override fun setNumFiles(numFiles: Long): Long {
        log("setNumFiles: $numFiles")
        return numFiles
    }

    override fun setRatioInfo(inSize: Long, outSize: Long): Long {
        log("setRatioInfo: inSize $inSize, outSize: $outSize")
        return 0
    }

    override fun askOverwrite(existName: String?, existTime: Long, existSize: Long,
                              newName: String?, newTime: Long, newSize: Long, answer: Int): Long {
        log("ask overwrite")
        return 0
    }

    override fun messageError(message: String?): Long {
        callback?.onError(message)
        return 0
    }

    override fun prepareOperation(name: String?, isFolder: Boolean, askExtractMode: Int, position: Long): Long {
        return 0
    }

    override fun setOperationResult(operationResult: Int, numFilesCur: Long, encrypted: Boolean): Long {
        // A result of 0 or below counts as success. For example, 0 calls onResult, while 2 calls
        // onError(null), and the listener then shows its generic message.
        if (operationResult <= 0) callback?.onResult()
        else callback?.onError(null)
        return 0
    }

    // Blocks the native extraction thread until the password dialog delivers a value
    override fun cryptoGetTextPassword(password: String?): String {
        // The listener is invoked on the extraction thread. The thread then checks the flag every
        // 100 ms until a password arrives.
        callback?.onPasswordNeeded()
        while (true) {
            if(isPassSet.get()) break
            try { Thread.sleep(100) } catch (e: Exception) { e.printStackTrace() }
        }
        return archivePassword!!
    }

    override fun addErrorMessage(message: String?) {
        log("$message")
        callback?.onError(message)
    }

    override fun setPassword(password: String?): Long {
        return 0
    }

    /**
     * Forwarded to the listener and returned unchanged.
     */
    override fun setTotal(total: Long): Long {
        log("setTotal: $total")
        callback?.onTotal(total)
        return total
    }

    /**
     * Forwarded to the listener and returned unchanged, just like setTotal.
     */
    override fun setCompleted(value: Long): Long {
        log("setCompleted: $value")
        callback?.onExtracted(value)
        return value
    }

    override fun open_SetTotal(numFiles: Long, numBytes: Long): Long {
        log("open_SetTotal: $numFiles, $numBytes")
        return 0
    }

    override fun open_SetCompleted(numFiles: Long, numBytes: Long): Long {
        log("open_SetCompleted: $numFiles, $numBytes")
        return 0
    }

    override fun open_CheckBreak(): Long = 0

    /**
     * Reports true for as long as no password has been stored.
     */
    override fun open_WasPasswordAsked(): Boolean = archivePassword == null

    override fun open_ClearPasswordWasAskedFlag() { log("ClearPassWasAsked") }

    override fun open_GetPasswordIfAny(password: String?): Long = 0

    override fun askWrite(srcPath: String?, srcIsFolder: Int, srcTime: Long, srcSize: Long,
                          destPathRequest: String?, destPathResult: String?, writeAnswer: Int): Long = 0

    override fun open_CryptoGetTextPassword(password: String?): Long = 0

    override fun setCurrentFilePath(filePath: String?, numFilesCur: Long): Long = 0

    override fun showMessage(message: String?): Long = 0

    override fun thereAreNoFiles(): Long = 0

    /**
     * Assigned after construction. While it is null, the safe calls above make every event a
     * no-op.
     */
    var callback: ExtractResult? = null

    interface ExtractResult {
        fun onExtracted(extracted: Long)
        fun onTotal(total: Long)
        fun onResult()
        fun onError(message: String?)
        fun onPasswordNeeded()
        fun onCancelled()
    }

}
