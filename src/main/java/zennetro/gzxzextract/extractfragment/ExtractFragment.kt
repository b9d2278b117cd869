package zennetro.gzxzextract.extractfragment

import android.animation.ValueAnimator.INFINITE
import android.animation.ValueAnimator.ofArgb
import android.animation.ValueAnimator.ofInt
import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import zennetro.gzxzextract.R
import zennetro.gzxzextract.lib.Archive
import zennetro.gzxzextract.utils.PasswordDialog
import zennetro.gzxzextract.utils.asMain
import zennetro.gzxzextract.utils.log
import java.io.File
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a pulsing "extracting" text while it extracts the archive at filePath into resultPath. The
 * work runs in the view lifecycle scope. An ExtractCallbackImp connects the native extractor to
 * the UI. Errors show a toast and pop the back stack, and a cancel also pops it. A password
 * request opens a PasswordDialog, and its value unblocks the waiting extraction thread. The
 * archive work runs on Dispatchers.Default, and compressed tarballs get a second pass for the
 * inner .tar. The text animation starts in onViewCreated and follows onResume and onStop.
 */
class ExtractFragment : Fragment() {
    /**
     * Cycles the text from black to green and back. On Lollipop and later, ofArgb blends each
     * colour channel. On older versions, ofInt interpolates the raw colour integer.
     */
    private val animator = if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ofArgb(Color.BLACK,
            Color.parseColor("#43a047"), Color.BLACK) else ofInt(Color.BLACK,
            Color.parseColor("#43a047"), Color.BLACK)

    companion object {
        private val argFilePath = "ARG_FILE_PATH"
        private val argResultPath = "ARG_RESULT_PATH"

        // Both paths go into the arguments Bundle, so the fragment can still read them after it is
        // recreated. A fade is used as the enter transition.
        fun getInstance(filePath: String, resultPath: String): ExtractFragment =
                ExtractFragment().apply {
            val args = Bundle()
            args.putString(argFilePath, filePath)
            args.putString(argResultPath, resultPath)
            arguments = args
            enterTransition = Fade()
        }
    }

    /**
     * Each cycle lasts 500 ms and repeats without end. This is set in the constructor, before the
     * animator is ever started.
     */
    init {
        with(animator) {
            duration = 500
            repeatCount = INFINITE
        }
    }

    /**
     * Read from the arguments on every access. It is null when the fragment was not built through
     * getInstance.
     */
    internal val filePath: String?
        get() = arguments?.getString(argFilePath)

    internal val resultPath: String?
        get() = arguments?.getString(argResultPath)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the up button and clears the title while the extraction screen is showing.
        activity?.asMain()?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(false)
            title = ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.extract_fragment_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Callback and dialog wiring run on the main thread. Only the extraction itself moves to
        // Default. The work is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch(Main) {
            // On each frame, the listener looks up the text view and applies the current animated
            // colour.
            animator.addUpdateListener { val textView =
                view.findViewById<TextView>(R.id.extractFragmentText)
                textView.setTextColor(it.animatedValue as Int) }
            // Below KitKat, the animation is started in onResume instead.
            if(SDK_INT >= Build.VERSION_CODES.KITKAT) animator.start()

            // The imp@ label lets the dialog lambda reach this callback object rather than the
            // dialog.
            val imp =  ExtractCallbackImp().apply imp@{
                callback = object : ExtractCallbackImp.ExtractResult {
                    override fun onCancelled() {
                        activity?.supportFragmentManager?.popBackStack()
                    }

                    override fun onResult() { log("onResult") }

                    override fun onPasswordNeeded() {
                        // The dialog's result goes to setPasswordFromDialog, which releases the
                        // thread waiting in cryptoGetTextPassword.
                        PasswordDialog().apply {
                            onPassword = { pass -> this@imp.setPasswordFromDialog(pass) }
                        }.show(childFragmentManager, null)
                    }

                    override fun onTotal(total: Long) {}

                    override fun onExtracted(extracted: Long) {}

                    // Errors arrive on the extraction thread, and are dropped once the fragment is
                    // destroyed.
                    override fun onError(message: String?) {
                        // A null message falls back to the generic decompression error. The
                        // fragment is then left by popping the back stack.
                        lifecycleScope.launch(Main) {
                            Toast.makeText(context, message ?: getString(R.string.error_decompress),
                                    Toast.LENGTH_SHORT).show()
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                }
            }

            // extractArchive returns a code, and the code here treats 0 as success.
            Archive().apply {
                withContext(Default) {
                    val file = File(filePath)
                    // Compressed tarballs (e.g. .tar.gz) are unpacked twice: first the outer layer, then the inner .tar
                    if(file.path?.contains("tar", true) == true
                            && file.extension != "tar") {
                        // For example, "backup.tar.gz" has the extension "gz" and the name
                        // "backup.tar", so after the first pass the search keeps .tar files in
                        // resultPath whose base name contains "backup".
                        val result = extractArchive(filePath, resultPath, imp)
                        if(result == 0) {
                            val toDir = File(resultPath)
                            val tarFile = toDir.listFiles { fileInDir ->
                                fileInDir.extension == "tar"
                                        && fileInDir.nameWithoutExtension.contains(file.nameWithoutExtension.substringBeforeLast("."))
                            }
                            if(tarFile.isNotEmpty())
                                // Only the first match is unpacked, into the same directory. It
                                // runs with a null callback, so nothing from this pass reaches the
                                // listener.
                                extractArchive(tarFile.first().path, toDir.path, null)
                        }
                    } else extractArchive(filePath, resultPath, imp)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // pause and resume exist only from KitKat. Older versions restart or end the animation
        // instead.
        if(SDK_INT >= Build.VERSION_CODES.KITKAT) animator.resume()
        else animator.start()
    }

    override fun onStop() {
        super.onStop()
        if(SDK_INT >= Build.VERSION_CODES.KITKAT) animator.pause()
        else animator.end()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
