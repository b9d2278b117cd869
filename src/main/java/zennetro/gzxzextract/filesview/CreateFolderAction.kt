package zennetro.gzxzextract.filesview

import java.io.File

internal class CreateFolderAction(
    private val fragment: FileManagerFragment
) : (String) -> Unit {
    override operator fun invoke(folderName: String) {

        // Creates the folder inside the current (last) directory, then navigates into it if it
        // is there.
        fragment.navigationList.last().let { path ->

            val file = File(path, folderName).apply {
                mkdir()
            }

            if (file.isDirectory) fragment.navigationList.add(file.absolutePath)
        }

        fragment.refresh()
    }
}
