package zennetro.gzxzextract.filesview

import zennetro.gzxzextract.extractfragment.ExtractDialog
import zennetro.gzxzextract.extractviews.ExtractPathType
import zennetro.gzxzextract.filesview.compressing.CompressFormat
import zennetro.gzxzextract.utils.Constants
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.LoadingDialog
import kotlin.jvm.internal.Ref

/**
 * The file browser's actions as FileManagerFragment hands them to its dialogs and flows.
 */
internal fun extractPathCallback(
    parent: String?,
    file: FileModel,
    isResultNeeded: Boolean,
    fragment: FileManagerFragment
): (ExtractPathType) -> Unit = PathTypeHandler(
    Ref.ObjectRef<String?>().apply { element = parent },
    file,
    Ref.BooleanRef().apply { element = isResultNeeded },
    fragment
)

internal fun selectionStatusCollector(fragment: FileManagerFragment): suspend (Boolean) -> Unit {
    val observer = SelectionObserver(fragment)
    return { selected -> observer(selected) }
}

internal fun compressCallback(
    fragment: FileManagerFragment,
    file: FileModel
): (String, CompressFormat, Constants.ELevel) -> Unit = CompressSelected(fragment, file)

internal fun selectionCompressCallback(
    fragment: FileManagerFragment
): (String, CompressFormat, Constants.ELevel) -> Unit = CompressSelectedAction(fragment)

internal fun deleteCallback(fragment: FileManagerFragment, file: FileModel): () -> Unit =
    DeleteFileAction(fragment, file)

internal fun selectionDeleteCallback(fragment: FileManagerFragment): () -> Unit =
    DeleteSelectedAction(fragment)

internal fun newFolderCallback(fragment: FileManagerFragment): (String) -> Unit =
    CreateFolderAction(fragment)

internal fun extractResultCallback(dialog: ExtractDialog, fragment: FileManagerFragment): () -> Unit =
    ExtractDialogDismissAction(dialog, fragment)

internal suspend fun overwriteOldFiles(
    resultFolder: String,
    fragment: FileManagerFragment,
    loadingDialog: LoadingDialog,
    file: String
) = fragment.prepareOverwriteFolder(loadingDialog, file, resultFolder)

/** UpdateCallbackImpl's onError: dismisses the loading dialog with the error toast. */
internal fun compressProgressCallback(fragment: FileManagerFragment, dialog: LoadingDialog): (String) -> Unit =
    ShowCompressErrorAction(fragment, dialog)

/** UpdateCallbackImpl's onNewFile: names each file in the loading dialog. */
internal fun compressFinishCallback(fragment: FileManagerFragment, dialog: LoadingDialog): (String) -> Unit =
    UpdateCompressFileAction(fragment, dialog)
