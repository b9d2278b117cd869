/*
 * Deletes files on the IO dispatcher: either every selected entry in a list, or one entry
 * regardless of its flag. Directories are removed with their contents. Failures are not reported:
 * delete results are ignored and exceptions are only printed. An exception also ends the list
 * loop, so later entries are left in place.
 */
package zennetro.gzxzextract.utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StorageWorkUtils {
    suspend fun delete(files: List<FileModel>) = withContext(Dispatchers.IO) {
        try {
            for (fm in files) {
                if (fm.isSelected) {
                    val file = File(fm.path)
                    if (file.isDirectory) {
                        file.deleteRecursively()
                    } else {
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun delete(file: FileModel) = withContext(Dispatchers.IO) {
        try {
            val f = File(file.path)
            if (f.isDirectory) {
                f.deleteRecursively()
            } else {
                f.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
