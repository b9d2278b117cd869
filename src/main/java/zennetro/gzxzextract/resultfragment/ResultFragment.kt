/*
 * Shows the entries of one folder, whose path comes from the fragment arguments set in
 * newInstance. onViewCreated reads the folder synchronously into a FileModel list and hands it to
 * a FilesAdapter. A tap on a folder pushes a new ResultFragment for that path onto the back stack.
 * A tap on a file sends a view intent, through a chooser, with a content URI from AppFileProvider.
 */
package zennetro.gzxzextract.resultfragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import zennetro.gzxzextract.OuterExtractActivity
import zennetro.gzxzextract.R
import zennetro.gzxzextract.filesview.FilesAdapter
import zennetro.gzxzextract.utils.AppFileProvider
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.asMain
import java.io.File

class ResultFragment : Fragment() {
    /**
     * A single adapter lives with the fragment instance, and each onViewCreated attaches it to the
     * newly inflated list.
     */
    private val adapter = FilesAdapter()

    companion object {
        private const val ARGS_PATH = "ARGS_PATH"

        // The path goes into arguments rather than a field so that it is still there when the
        // system recreates the fragment with its empty constructor.
        fun newInstance(path: String) : ResultFragment {
            val fragment = ResultFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGS_PATH, path)
                }
            }

            fragment.enterTransition = Fade(Fade.MODE_IN)
            fragment.exitTransition = Fade(Fade.MODE_OUT)

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // asMain yields null for any host other than MainActivity, so the action bar setup is
        // skipped there.
        activity?.asMain()?.supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.ext_files)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_result_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val resultRecyclerView = view.findViewById<RecyclerView>(R.id.resultRecyclerView)
        resultRecyclerView.layoutManager = LinearLayoutManager(context)
        resultRecyclerView.adapter = adapter
        // The folder is listed on the calling thread, so a very large folder delays drawing this
        // view.
        adapter.swapData(getListOfFiles(path))
        adapter.setOnClickListener {
            if (it.isDirectory) openDirectory(it.path) else sendOpenIntent(it.path)
        }
    }

    private fun getListOfFiles(path: String?): List<FileModel> {
        // A null path, or one that is not a readable folder, gives an empty list.
        if (path == null) return emptyList()

        return File(path).run {
            val outList = ArrayList<FileModel>()
            listFiles()?.forEach { outList.add(FileModel(it.name, it.path, it.isDirectory, it.extension)) }
            // String ordering is case-sensitive, so for example "Zeta" sorts before "alpha".
            if (outList.size > 1) outList.sortBy { it.title }
            outList
        }
    }

    private fun openDirectory(path: String) {
        // Returns when the fragment is detached, because the container choice below depends on the
        // host activity.
        if (activity == null) return

        fragmentManager?.beginTransaction()?.apply {
            // The container id must match the host's layout: OuterExtractActivity uses
            // extractContainer and every other host uses mainFragmentsContainer.
            val id = if (activity is OuterExtractActivity) R.id.extractContainer else R.id.mainFragmentsContainer
            replace(id, newInstance(path))
            // Going back pops this transaction and returns to the parent folder's listing.
            addToBackStack(null)
            commit()
        }
    }

    private fun sendOpenIntent(path: String) {
        val file = File(path)
        // getMimeTypeFromExtension returns null for an unknown extension, in which case the intent
        // carries no type.
        val newIntent = MimeTypeMap.getSingleton().run {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(AppFileProvider.getUriForFile(
                    requireContext(),
                    file),
                    getMimeTypeFromExtension(file.extension)
                )
                // Without this flag the chosen app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        try {
            context?.startActivity(Intent.createChooser(newIntent, getString(R.string.open_using)))
        } catch (e: ActivityNotFoundException) {
            // Reached when no installed app can handle the intent.
            Toast.makeText(context, getString(R.string.error_no_handler), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Read from the arguments on each access; it is null if newInstance was not used.
     */
    private val path get() = arguments?.getString(ARGS_PATH)
}
