package zennetro.gzxzextract.utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * The app's file provider, declared in the manifest, through which other apps open its files.
 */
class AppFileProvider : FileProvider() {
    companion object {
        const val AUTHORITY = "zennetro.gzxzextract.fileprovider"

        fun getUriForFile(context: Context, file: File): Uri =
            FileProvider.getUriForFile(context, AUTHORITY, file)
    }
}
