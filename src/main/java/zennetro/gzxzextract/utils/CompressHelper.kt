/*
 * Builds an archive from a list of file paths by choosing, from the requested CompressFormat, one
 * of three fixed argument sets for Archive.createArchive. compress runs the chosen helper on the
 * IO dispatcher and returns that call's Int result to the suspended caller. Each helper creates a
 * new Archive and passes the output path, the paths together with their count, the level's value,
 * a thread count of 32, an empty password, and the format's id. Progress is reported through the
 * caller's UpdateCallback.
 */
package zennetro.gzxzextract.utils

import zennetro.gzxzextract.filesview.compressing.CompressFormat
import zennetro.gzxzextract.lib.Archive
import zennetro.gzxzextract.lib.UpdateCallback
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CompressHelper {

    suspend fun compress(archiveFile: File, files: Array<String>, compressLevel: Constants.ELevel,
                                 compressFormat: CompressFormat,
                                 updateCallback: UpdateCallback) : Int {
        // The archive call blocks, so it runs on IO threads while the calling coroutine stays
        // suspended until the call returns.
        return withContext(Dispatchers.IO) {
            // This when is the block's result, so it must cover every CompressFormat, and adding a
            // format without a branch will not compile.
            when (compressFormat) {
                CompressFormat.XZ -> compressXZ(
                    archiveFile,
                    files,
                    compressLevel,
                    updateCallback
                )
                CompressFormat.ZIP -> compressZip(
                    archiveFile,
                    files,
                    compressLevel,
                    updateCallback)
                CompressFormat.SEVEN_ZIP -> compress7z(
                    archiveFile,
                    files,
                    compressLevel,
                    updateCallback
                )
            }
        }
    }

    private fun compress7z(archiveFile: File, files: Array<String>,
                           compressLevel: Constants.ELevel, updateCallback: UpdateCallback) : Int {
        // For 7z the dictionary size is 1 shl 24 = 16,777,216 and the chunk size is 1L shl 20 =
        // 1,048,576, with the LZMA method flag set and "LZMA" as the method name.
        return Archive().createArchive(
            archiveFile.path,
            files,
            files.size,
            /* level = */ compressLevel.value,
            /* dictionarySize = */ 1 shl 24,
            /* numTreads = */ 32,
            /* solidArchives = */ false,
            /* methodLZMA = */ true,
            /* methodLZMA2Chunksize = */ 1L shl 20,
            /* methodParams = */ "LZMA",
            /* password = */ "",
            /* formatIndexOut = */ CompressFormat.SEVEN_ZIP.id,
            /* crcHide = */ false,
            /* encrypHide = */ true,
            /* ramSize = */ "",
            /* addVolume = */ true,
            updateCallback
        )
    }

    private fun compressXZ(archiveFile: File, files: Array<String>,
                           compressLevel: Constants.ELevel, updateCallback: UpdateCallback) : Int {
        // For XZ the dictionary size is the same 16,777,216 as 7z, but the LZMA flag is false, the
        // chunk size is 0 and the method name is "LZMA2".
        return Archive().createArchive(
            archiveFile.path,
            files,
            files.size,
            /* level = */ compressLevel.value,
            /* dictionarySize = */ 1 shl 24,
            /* numTreads = */ 32,
            /* solidArchives = */ false,
            /* methodLZMA = */ false,
            /* methodLZMA2Chunksize = */ 0,
            /* methodParams = */ "LZMA2",
            /* password = */ "",
            /* formatIndexOut = */ CompressFormat.XZ.id,
            /* crcHide = */ false,
            /* encrypHide = */ false,
            /* ramSize = */ "",
            /* addVolume = */ true,
            updateCallback
        )
    }

    private fun compressZip(archiveFile: File,
                            files: Array<String>,
                            compressLevel: Constants.ELevel,
                            updateCallback: UpdateCallback) : Int {
        // For Zip the method name is "Deflate" and the dictionary size is -1, unlike the explicit
        // size given to the other two formats.
        return Archive().createArchive(
            archiveFile.path,
            files,
            files.size,
            /* level = */ compressLevel.value,
            /* dictionarySize = */ -1,
            /* numTreads = */ 32,
            /* solidArchives = */ false,
            /* methodLZMA = */ false,
            /* methodLZMA2Chunksize = */ 0,
            /* methodParams = */ "Deflate",
            /* password = */ "",
            /* formatIndexOut = */ CompressFormat.ZIP.id,
            /* crcHide = */ false,
            /* encrypHide = */ false,
            /* ramSize = */ "",
            /* addVolume = */ true,
            updateCallback
        )
    }
}
