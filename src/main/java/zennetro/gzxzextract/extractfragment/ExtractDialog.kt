/*
 * Shows a dialog that can't be cancelled, unpacks one archive into a result directory on a
 * background dispatcher, pulses its text colour and fills a progress bar from byte counts.
 * getInstance puts both paths in the arguments, and onViewCreated links an ExtractCallbackImp to a
 * local ExtractResult that sends password prompts, errors, totals and progress back to the UI.
 * After a successful first pass, an entry in the result directory named like the archive without
 * its extension is unpacked again. Success calls onResultCallback; a nonzero result shows a toast
 * and dismisses.
 */
package zennetro.gzxzextract.extractfragment

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.transition.Fade
import zennetro.gzxzextract.MainActivity
import zennetro.gzxzextract.R
import zennetro.gzxzextract.lib.Archive
import zennetro.gzxzextract.utils.PasswordDialog
import zennetro.gzxzextract.utils.log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExtractDialog : DialogFragment() {
    companion object {
        private const val argFilePath = "ARG_FILE_PATH"
        private const val argResultPath = "ARG_RESULT_PATH"
        /**
         * Paths travel in the argument bundle rather than constructor fields, so they are still
         * there when the fragment is recreated.
         */
        fun getInstance(filePath: String, resultPath: String): ExtractDialog {
            val dialog = ExtractDialog()
            val bundle = Bundle()
            bundle.putString(argFilePath, filePath)
            bundle.putString(argResultPath, resultPath)
            dialog.arguments = bundle
            dialog.enterTransition = Fade()
            return dialog
        }
    }

    /**
     * requireArguments throws if the dialog was built without its arguments; a missing key gives
     * null, which filePath!! later turns into an exception.
     */
    private val filePath: String? by lazy { requireArguments().getString(argFilePath) }
    private val resultPath: String? by lazy { requireArguments().getString(argResultPath) }


    /**
     * Starts at 1 so that a percentage computed before onTotal arrives divides by 1, not by zero.
     */
    private var totalArchive = 1L
    private var currentExtractedBytes = 0L
        set(value) {
            // Drops smaller values, so progress never moves back: a report of 200 after 500 leaves
            // 500.
            if (value < field) return
            field = value
        }

    /**
     * Black to green to black over 900 ms, repeated forever; ofArgb blends each colour channel,
     * and ofInt on older releases blends the packed integer.
     */
    private val animator = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ValueAnimator.ofArgb(Color.BLACK, Color.parseColor("#43a047"), Color.BLACK)
        else ValueAnimator.ofInt(Color.BLACK, Color.parseColor("#43a047"), Color.BLACK)).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps don't close it; only onCancelled and onError dismiss.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.extract_fragment_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The work is cancelled with the view, so a destroyed dialog is not acted on.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            animator.addUpdateListener { anim ->
                view.findViewById<TextView>(R.id.extractFragmentText).setTextColor(anim.animatedValue as Int)
            }
            // pause and resume exist from KitKat, so on older releases the animation is instead
            // started in onResume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animator.start()
            }
            val extCallback = ExtractCallbackImp()
            val extractResult = object : ExtractCallbackImp.ExtractResult {
                override fun onPasswordNeeded() {
                    // Shown on the main thread because fragment transactions must run there.
                    MainScope().launch(Dispatchers.Main) {
                        PasswordDialog().apply {
                            onPassword = { password -> extCallback.setPasswordFromDialog(password) }
                            callback = extCallback
                        }.show(childFragmentManager, null)
                    }
                }

                override fun onError(message: String?) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        (activity as? MainActivity)?.showToast(message)
                        // Defers dismiss until the fragment is at least started, so it does not
                        // run while the dialog is stopped.
                        whenStarted {
                            dismiss()
                        }
                    }
                }

                override fun onCancelled() {
                    dismiss()
                }

                override fun onResult() {
                }

                override fun onTotal(total: Long) {
                    totalArchive = total
                }

                override fun onExtracted(extracted: Long) {
                    currentExtractedBytes = extracted
                    calculateTotal()
                }
            }
            extCallback.callback = extractResult
            val archive = Archive()
            // Only the first pass's status becomes the result; the second pass's status only
            // decides whether the inner file is deleted.
            val result = withContext(Dispatchers.Default) {
                val name = File(filePath!!).nameWithoutExtension
                val res = archive.extractArchive(filePath, resultPath, extCallback)
                if (res == 0) {
                    // the outer archive may unpack to a single inner archive named after it; unpack that too
                    val subDirectory = File(resultPath!!).listFiles()?.find {
                        it.name == name
                    }
                    subDirectory?.let {
                        val finishResult = archive.extractArchive(subDirectory.absolutePath, resultPath, extCallback)
                        if (finishResult == 0)
                            it.delete()
                    }

                }
                res
            }
            // Zero means success; the dialog stays open and the caller's callback decides what
            // follows.
            if (result == 0) {
                withContext(Dispatchers.Main) {
                    onResultCallback?.invoke()
                }
            } else extractResult.onError("Unable to extract file")

        }


    }

    override fun onResume() {
        super.onResume()
        // The animation is paused and resumed from KitKat on; older releases end it in onStop and
        // restart it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            animator.resume()
        else animator.start()
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) animator.pause()
        else animator.end()
    }

    private fun calculateTotal() {
        MainScope().launch(Dispatchers.Main) {
            // With 250 of 1000 bytes, 25000 / 1000 gives 25; a zero total throws
            // ArithmeticException, which is caught and shown as 100.
            val calculation: Int = try {
                ((100 * currentExtractedBytes) / totalArchive).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                100
            }
            log("PERCENTAG: $calculation")
            // view is null once the view is destroyed, so late updates do nothing.
            view?.findViewById<ProgressBar>(R.id.extractProgressBar)?.progress = calculation
        }
    }

    /**
     * Set by the caller before showing; it is invoked on the main thread after a successful
     * extraction.
     */
    var onResultCallback: (() -> Unit)? = null
}
