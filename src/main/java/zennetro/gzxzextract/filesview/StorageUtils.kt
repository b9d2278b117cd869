package zennetro.gzxzextract.filesview

import android.content.Context
import android.os.Environment

object StorageUtils {
    /**
     * The roots of the device's storage volumes: the primary one first, then each removable
     * volume, found from the app's own external files dirs past the first
     * (<root>/Android/data/<package>/files).
     */
    fun getStorageDirectories(context: Context?): List<String> {
        val removable = context?.getExternalFilesDirs(null).orEmpty()
            .drop(1)
            .filterNotNull()
            .map { it.path.substringBefore("/Android/data/") }
        return listOf(Environment.getExternalStorageDirectory().path) + removable
    }
}
