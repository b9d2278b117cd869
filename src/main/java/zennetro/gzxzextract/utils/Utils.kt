/*
 * Provides file helpers for an extractor: extension checks, a background listing of a folder as
 * FileModel entries, output folder paths under external storage, and an ExtractCallback that
 * ignores every event. getListFromPath returns a Deferred that has already started, so callers
 * read its list with await. The path helpers only build strings and never create folders. Apart
 * from isSupportedFormat, every extension check compares case-sensitively against lowercase names
 * given without a dot.
 */
package zennetro.gzxzextract.utils

import android.os.Environment
import zennetro.gzxzextract.lib.ExtractCallback
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

object Utils {
    const val RAR_EXT = "rar"
    const val ZIP_EXT = "zip"
    const val SZIP_EXT = "7z"
    const val ISO_EXT = "iso"
    const val GZ_EXT = "gz"
    const val XZ_EXT = "xz"
    const val TAR_EXT = "tar"
    const val GZ2_EXT = "gz2"
    const val BZ2_EXT = "bz2"
    const val DMG_EXT = "dmg"

    /**
     * Ten archive extensions; isSupportedFormat only tests membership, so their order has no
     * effect on any result.
     */
    val supportedFormats = arrayOf(XZ_EXT, GZ_EXT, TAR_EXT, GZ2_EXT, DMG_EXT,
                ZIP_EXT, RAR_EXT, SZIP_EXT, ISO_EXT, BZ2_EXT)

    /**
     * Both sides are lowercased, so "ZIP" and "Zip" match "zip". The loop checks every entry and
     * does not stop at a hit. An extension that is in none of the ten entries returns false.
     */
    fun isSupportedFormat(ext: String): Boolean {
        var isSupported = false
        supportedFormats.forEach { if (it.lowercase() == ext.lowercase()) isSupported = true }
        return isSupported
    }

    /**
     * Exact, case-sensitive match: "png" returns true but "PNG" returns false.
     */
    fun isImageFormat(ext: String): Boolean {
        return ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "webp"
    }

    fun isPdfFormat(ext: String): Boolean { return ext == "pdf" }

    fun isDocFormat(ext: String): Boolean {
        return ext == "txt" || ext == "doc" || ext == "docx" || ext == "xls" || ext == "xlsx"
                ||ext == "odt" || ext == "ods"
    }

    fun isVideoFormat(ext: String): Boolean {
        return ext == "mp4" || ext == "avi" || ext == "mkv" || ext == "mov" || ext == "wmv"
                || ext == "flv"
    }

    fun isMusicFormat(ext: String): Boolean {
        return ext == "m4a" || ext == "mp3" || ext == "flac" || ext == "wav" || ext == "aac"
    }

    /**
     * async starts the work at once on Dispatchers.Default, inside a new MainScope made on each
     * call. The catch turns any exception into an empty list after printing its stack trace.
     */
    fun getListFromPath(path: String): Deferred<MutableList<FileModel>> {
        return MainScope().async(Dispatchers.Default) {
            try {
                val f = File(path)
                val mList = mutableListOf<FileModel>()
                // listFiles gives null when the path is not a readable directory. The safe calls
                // and the emptyList fallbacks below then produce an empty result instead of
                // throwing.
                val files = f.listFiles()
                // directories by name, then other files newest first
                val dirFiles = files?.filter { it.isDirectory }?.sortedBy { it.name }
                // Sorting by lastModified ascending and then reversing puts the newest first. For
                // example, times 100, 300 and 200 come out as 300, 200, 100.
                val listFiles = files?.filter { !it.isDirectory }?.sortedBy { it.lastModified() }?.reversed()
                val listShowFiles = mutableListOf<File>()
                // Directories are added before files, so every folder comes ahead of any file in
                // the list.
                listShowFiles.addAll(dirFiles ?: emptyList())
                listShowFiles.addAll(listFiles ?: emptyList())
                listShowFiles.forEach {
                    // File.extension is the text after the last dot, or an empty string when the
                    // name has no dot.
                    mList.add(FileModel(it.name, it.path, it.isDirectory, it.extension))
                }
                mList
            } catch (e: Exception) {
                e.printStackTrace()
                mutableListOf<FileModel>()
            }
        }
    }

    // get dir path
    fun getResultDirPath(): String {
        // The current time in milliseconds becomes the folder name, so calls made in different
        // milliseconds give different folders. File.path drops the trailing slash.
        return File("${Environment.getExternalStorageDirectory().path}/GZXZExtractor/" +
                "${System.currentTimeMillis()}/").path
    }

    // get dir path by name
    fun getResultDirPathByName(name: String): String {
        // The name goes in unchanged, so a name that contains "/" produces a nested path.
        return File("${Environment.getExternalStorageDirectory().path}/GZXZExtractor/" +
                "${name}/").path
    }

    /**
     * Builds a new object on each call. Methods that return Long give 0 and password getters give
     * "". Boolean queries give false, so guiIsPasswordSet and open_WasPasswordAsked report that no
     * password is set. The remaining methods do nothing.
     */
    fun getSimpleCallback(): ExtractCallback {
        return object : ExtractCallback {
            override fun setTotal(total: Long): Long {
                return 0
            }

            override fun setCompleted(value: Long): Long {
                return 0
            }

            override fun setRatioInfo(inSize: Long, outSize: Long): Long {
                return 0
            }

            override fun showMessage(message: String): Long {
                return 0
            }

            override fun setNumFiles(numFiles: Long): Long {
                return 0
            }

            override fun extractResult(result: Long) {
                return
            }

            override fun cryptoGetTextPassword(password: String): String {
                return ""
            }

            override fun guiGetPassword(): String {
                return ""
            }

            override fun guiIsPasswordSet(): Boolean {
                return false
            }

            override fun guiSetPassword(pass: String) {
                return
            }

            override fun messageError(message: String): Long {
                return 0
            }

            override fun setCurrentFilePath(filePath: String, numFilesCur: Long): Long {
                return 0
            }

            override fun setOperationResult(operationResult: Int, numFilesCur: Long, encrypted: Boolean): Long {
                return 0
            }

            override fun setPassword(password: String): Long {
                return 0
            }

            override fun beforeOpen(name: String) {
                return
            }

            override fun askOverwrite(existName: String, existTime: Long, existSize: Long, newName: String, newTime: Long,
                                      newSize: Long, answer: Int): Long {
                return 0
            }

            override fun addErrorMessage(message: String) {
                return
            }

            override fun open_GetPasswordIfAny(password: String): Long {
                return 0
            }

            override fun open_WasPasswordAsked(): Boolean {
                return false
            }

            override fun open_ClearPasswordWasAskedFlag() {
                return
            }

            override fun open_CheckBreak(): Long {
                return 0
            }

            override fun open_SetTotal(numFiles: Long, numBytes: Long): Long {
                return 0
            }

            override fun open_CryptoGetTextPassword(password: String?): Long {
                return 0
            }

            override fun open_SetCompleted(numFiles: Long, numBytes: Long): Long {
                return 0
            }

            override fun openResult(name: String, result: Long, encrypted: Boolean) {
                return
            }

            override fun thereAreNoFiles(): Long {
                return 0
            }

            override fun prepareOperation(name: String, isFolder: Boolean, askExtractMode: Int, position: Long): Long {
                return 0
            }

            override fun askWrite(srcPath: String, srcIsFolder: Int, srcTime: Long, srcSize: Long, destPathRequest: String,
                                  destPathResult: String, writeAnswer: Int): Long {
                return 0
            }
        }
    }
}
