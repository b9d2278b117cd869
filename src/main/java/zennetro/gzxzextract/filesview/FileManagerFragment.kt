/*
 * Browses device storage as a list, with navigationList acting as a stack of folder paths: the
 * last entry is the folder on screen, and an empty stack means the storage roots. Taps, long
 * presses, system back and the action bar's up arrow push or pop that stack and then call refresh.
 * refresh loads the listing in a coroutine and hands it to the adapter. Two action modes change
 * what taps do: extract mode lets the user pick a writable target folder, and selection mode marks
 * rows for compressing or deleting. The work itself is handed to action objects that receive this
 * fragment.
 */
package zennetro.gzxzextract.filesview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide

import zennetro.gzxzextract.MainActivity
import zennetro.gzxzextract.R
import zennetro.gzxzextract.extractfragment.ExtractDialog
import zennetro.gzxzextract.extractviews.ExtractFolderDialog
import zennetro.gzxzextract.filesview.actionmodes.ExtractActionMode
import zennetro.gzxzextract.filesview.actionmodes.SelectionActionMode
import zennetro.gzxzextract.filesview.compressing.CompressDialog
import zennetro.gzxzextract.utils.AppFileProvider
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.TitleInputDialog
import zennetro.gzxzextract.utils.Utils
import zennetro.gzxzextract.utils.asMain
import zennetro.gzxzextract.utils.toFileModel
import zennetro.gzxzextract.utils.toast

import java.io.File

import jp.wasabeef.recyclerview.animators.FadeInRightAnimator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class FileManagerFragment : Fragment() {

    companion object {
        private const val ARGS_PATH: String = "ARGS_PATH"
        /**
         * When a path is given, onViewCreated starts the extract interface for it. The fragment
         * slides in from the end edge and leaves toward the start edge.
         */
        fun newInstance(path: String? = null): FileManagerFragment {
            return FileManagerFragment().apply {
            arguments = Bundle().apply {
                putString(ARGS_PATH, path)
            }
            enterTransition = Slide(Gravity.END)
            exitTransition = Slide(Gravity.START)
            }
        }
    }

    /**
     * Non-null while extract mode is running. showExtractInterface returns early while it is set,
     * and long presses do nothing during that time.
     */
    internal var extractActionMode: ActionMode? = null
    /**
     * Non-null while selection mode is running. Inside a folder, taps then select rows instead of
     * opening them.
     */
    internal var selectionActionMode: ActionMode? = null
    /**
     * Absolute folder paths; last() is the current folder.
     */
    val navigationList: MutableList<String> = mutableListOf()
    internal val adapter = FilesAdapter()
    /**
     * Looked up through requireView on every access, so it throws once the view is gone; refresh
     * checks view before scrolling.
     */
    private val fileManagerRecycler: RecyclerView get() = requireView().findViewById(R.id.fileManagerRecycler)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onOptionsItemSelected never receives the up arrow.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before the view exists, so the title reflects whatever navigationList already
        // holds.
        setActionBarTitle()
        return inflater.inflate(R.layout.fragment_filemanager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the callback is removed with the view; while it is
        // registered, it replaces the activity's default back handling.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
        fileManagerRecycler.layoutManager = LinearLayoutManager(context)
        fileManagerRecycler.adapter = adapter
        fileManagerRecycler.itemAnimator = FadeInRightAnimator()
        refresh()
        // The listing above loads asynchronously, so extract mode can appear before the rows do.
        arguments?.getString(ARGS_PATH)?.let {
            showExtractInterface(it)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view's lifecycle scope, so collecting stops when the view is destroyed;
            // collectLatest cancels an unfinished observer call when a newer status arrives.
            adapter.selectionStatusFlow.collectLatest(SelectionObserver(this@FileManagerFragment)::invoke)
        }
        // Branch order matters. While selecting inside a folder, every tap selects, including taps
        // on directories, so folders are entered by long press in that mode.
        adapter.setOnClickListener { file ->
            when {
                file.isBackRow -> {
                    // The guard keeps removeAt from throwing; the back row only exists inside a
                    // folder, so the stack is normally non-empty here.
                    if (navigationList.isNotEmpty()) {
                        navigationList.removeAt(navigationList.lastIndex)
                    }
                    refresh(true)
                }

                // At the root the stack is empty, so taps still open storage directories even in
                // selection mode.
                selectionActionMode != null && navigationList.isNotEmpty() -> {
                    adapter.selectItem(file)
                }

                file.isDirectory -> {
                    navigationList.add(file.path)
                    refresh(true)
                }

                // The target offered is the file's parent folder; files with other extensions go
                // to sendOpenIntent.
                Utils.isSupportedFormat(file.extension) -> {
                    ExtractFolderDialog(
                        requireContext(),
                        PathTypeHandler(File(file.path).parent, file, true, this@FileManagerFragment)
                    )
                        .show()
                }
                else -> {
                    sendOpenIntent(file.path)
                }
            }
        }
        // Nothing happens on the back row, at the root, or in extract mode. In selection mode a
        // long press enters a directory without scrolling and ignores files. Otherwise it shows a
        // menu whose positions 0, 1 and 2 match the branches below.
        adapter.setOnLongClickListener { file ->
            if (!file.isBackRow && navigationList.isNotEmpty() && extractActionMode == null) {
                if (selectionActionMode != null) {
                    if (file.isDirectory) {
                        navigationList.add(file.path)
                        refresh()
                    }
                } else {
                    AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                        .apply {
                            setItems(arrayOf("Compress", "Select", "Delete")) { _, pos ->
                                when (pos) {
                                    0 -> {
                                        // The default name drops the last extension:
                                        // "notes.tar.gz" gives "notes.tar". A title without a dot
                                        // stays whole.
                                        CompressDialog(
                                            context,
                                            file.title.substringBeforeLast("."),
                                            CompressFileAction(this@FileManagerFragment, file)
                                        ).show()
                                    }
                                    1 -> {
                                        adapter.selectItem(file)
                                    }
                                    2 -> {
                                        showDeletionWarning(file.title, DeleteFileAction(this@FileManagerFragment, file))
                                    }
                                }
                            }
                        }.create()
                        .apply {
                            window?.setBackgroundDrawable(GradientDrawable().apply {
                                setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                // 16 dp in pixels using the system display metrics, e.g. 32 px at
                                // density 2.0.
                                cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics)
                            })
                        }.show()
                }
            }
        }
        (activity as? MainActivity)?.loadBanner()
    }

    /**
     * At the root, back finishes the activity; otherwise it pops one folder level without
     * scrolling.
     */
    private fun onBackPressed() {
        if (navigationList.isEmpty()) {
            activity?.finish()
        } else {
            navigationList.removeLast()
            refresh()
        }
    }

    internal fun openExtractFragment(filePath: String, resultPath: String) {
        val fragment = ExtractDialog.getInstance(filePath, resultPath)
        fragment.onResultCallback = ExtractDialogDismissAction(fragment, this@FileManagerFragment)
        // Shown through childFragmentManager; the result callback is given both the dialog and
        // this fragment.
        fragment.show(childFragmentManager, null)
    }

    /**
     * Both the Done button and the new-folder action require a current folder that can be written
     * to, so the root view can never be the target.
     */
    internal fun showExtractInterface(filePath: String) {
        if (extractActionMode != null) {
            return
        }
        activity?.asMain()?.showDoneButton {
            if (navigationList.isNotEmpty() && File(navigationList.last()).canWrite()) {
                extractActionMode?.finish()
                extractActionMode = null
                // The result path is whichever folder is shown when Done is pressed.
                openExtractFragment(filePath, navigationList.last())
            } else {
                context?.toast("Folder protected from writing files")
            }
        }
        val mode = ExtractActionMode().apply {
            onNewFolderCallback = {
                if (navigationList.isNotEmpty() && File(navigationList.last()).canWrite()) {
                    TitleInputDialog(requireContext())
                        .setPositiveCallback(CreateFolderAction(this@FileManagerFragment))
                        .show()
                } else {
                    context?.toast("Folder protected from writing files")
                }
            }
            onDestroyed = {
                extractActionMode = null
                hideExtractionInterface()
            }
        }
        // The field stays null if the activity is not an AppCompatActivity or
        // startSupportActionMode returns null, and then a later call can try again.
        extractActionMode = (activity as? AppCompatActivity)?.startSupportActionMode(mode)
    }

    private fun hideExtractionInterface() {
        activity?.asMain()?.hideExtractButton()
    }

    internal fun showSelectionInterface() {
        if (selectionActionMode != null) {
            return
        }

        val mode = SelectionActionMode().apply {
            // Selection stays on at root level, where there is no folder to write the archive
            // into.
            onCompressCallback = {
                if (navigationList.isNotEmpty()) {
                    CompressDialog(
                        requireContext(),
                        navigationList.last().substringAfterLast("/"),
                        CompressSelectedAction(this@FileManagerFragment)
                    ).show()
                } else {
                    context?.toast("Folder protected from writing files")
                }
            }
            onDeleteCallback = {
                showDeletionWarning(null, DeleteSelectedAction(this@FileManagerFragment))
            }
            onSelectAllCallback = {
                adapter.selectAll()
            }
            // Leaving selection mode clears every selected row.
            onDestroyed = {
                selectionActionMode = null
                adapter.unselectAll()
            }
        }
        selectionActionMode = (activity as? AppCompatActivity)?.startSupportActionMode(mode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow is only enabled inside a folder (see setActionBarTitle), and it behaves
        // like system back.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setActionBarTitle() {
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        // Inside a folder, the title is that folder's name and the up arrow is shown; at the root,
        // the app name is shown without the arrow.
        if (navigationList.isNotEmpty()) {
            actionBar?.title = File(navigationList.last()).name
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
        } else {
            actionBar?.title = getString(R.string.app_name)
            actionBar?.setDisplayHomeAsUpEnabled(false)
            actionBar?.setDisplayShowHomeEnabled(false)
        }
    }

    /**
     * Yes shows a loading dialog and hands it, along with both paths, to prepareOverwriteFolder on
     * the IO dispatcher. This runs in the fragment's lifecycleScope, not the view's.
     */
    internal fun showOverwriteDialog(file: String, resultFolder: String) {
        AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(getString(R.string.folder_exists))
            .setMessage(getString(R.string.folder_exists_message))
            .setPositiveButton(R.string.yes) { _, _ ->
                LoadingDialog(requireContext())
                    .apply {
                        setText(getString(R.string.deleting_old_files))
                        show()
                    }.let {
                        lifecycleScope.launch(Dispatchers.IO) {
                            prepareOverwriteFolder(it, file, resultFolder)
                        }
                    }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Returns the launched Job and runs on the main dispatcher, waiting on the Deferred from
     * Utils.getListFromPath. Earlier calls are not cancelled, so when two overlap, whichever
     * finishes last fills the adapter.
     */
    internal fun refresh(needToScroll: Boolean = false) = lifecycleScope.launch {
        if (navigationList.isNotEmpty()) {
            val currentPath = navigationList.last()
            // The back row carries the parent path, but tapping it pops navigationList instead of
            // reading that path.
            Utils.getListFromPath(currentPath).await().apply {
                // Leading row that leads back to the parent folder
                add(
                    0,
                    FileModel(
                        title = "...",
                        path = File(currentPath).parent!!,
                        isDirectory = true,
                        extension = "",
                        isBackRow = true
                    )
                )
            }.let {
                adapter.swapData(it)
            }
        } else {
            val result = StorageUtils.getStorageDirectories(context)
            // With one storage directory, the root shows that directory's contents directly, or
            // the directory itself as a single row if the listing is empty. With several
            // directories there is one row each, e.g. internal storage and an SD card.
            if (result.size == 1) {
                Utils.getListFromPath(result.first()).await()
                        .ifEmpty {
                            result.map { File(it).toFileModel() }
                        }
            } else {
                result.map { File(it).toFileModel() }
            }.let {
                adapter.swapData(it)
            }
        }
        // Only tap navigation asks for this, so a newly opened folder starts at its top row. The
        // view may be gone by the time the listing arrives.
        if (needToScroll && view != null) {
           fileManagerRecycler.scrollToPosition(0)
        }
        // Updated after the listing so the title follows the latest push or pop.
        setActionBarTitle()
    }

    private fun sendOpenIntent(path: String) {
        val file = File(path)
        val mime = MimeTypeMap.getSingleton()
        val intent = Intent(Intent.ACTION_VIEW)

        // Null for extensions MimeTypeMap does not know, so the intent then carries only the URI.
        val type = mime.getMimeTypeFromExtension(file.extension)
        // getUriForFile throws IllegalArgumentException for files outside the provider's
        // configured paths.
        val uri = AppFileProvider.getUriForFile(requireContext(), file)
        intent.setDataAndType(uri, type)
        // Lets the chosen app read the content URI from AppFileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            // If the fragment is detached, context is null and nothing is started.
            context?.startActivity(Intent.createChooser(intent, getString(R.string.open_using)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context,  getString(R.string.error_no_handler), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeletionWarning(fileName: String? = null, onPositiveCallback: () -> Unit) {
        // A null name gives the generic message used for deleting the current selection.
        val msg = if (fileName == null) {
            "Are you sure want to delete?"
        } else {
            "Are you sure want to delete $fileName?"
        }
        AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(msg)
            .setPositiveButton(R.string.delete) { _, _ ->
                onPositiveCallback()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }
}
