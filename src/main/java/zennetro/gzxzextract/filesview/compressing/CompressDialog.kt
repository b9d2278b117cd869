/*
 * Builds a dialog for choosing compression options. The constructor inflates the layout, pre-fills
 * the name field and wires two spinners that write the chosen format and level into mutable
 * fields. The compress button reads those fields at click time, passes the name plus the format
 * extension to onCompressCallback, and then dismisses. show() must be called to create the
 * AlertDialog; until then alertDialog is null and the dismiss calls in the button handlers do
 * nothing.
 */
package zennetro.gzxzextract.filesview.compressing

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.Constants
import zennetro.gzxzextract.utils.shake

class CompressDialog(
        context: Context,
        initialTitle: String,
        private val onCompressCallback: (title: String, format: CompressFormat, level: Constants.ELevel) -> Unit
) {
    private val builder : AlertDialog.Builder
    /**
     * These defaults hold until a spinner listener overwrites them. Type position 0 and level
     * position 2 correspond to these starting values.
     */
    private var compressFormat : CompressFormat = CompressFormat.SEVEN_ZIP
    private var compressLevel: Constants.ELevel = Constants.ELevel.kNormal
    private var alertDialog: AlertDialog? = null

    init {
        builder = AlertDialog.Builder(context, R.style.DialogStyle)
        val view = View.inflate(builder.context, R.layout.compress_dialog_view, null)

        view.findViewById<TextInputEditText>(R.id.compressEditText).setText(initialTitle)
        view.findViewById<Spinner>(R.id.compressArchiveTypeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // Spinner positions map to formats in order; any position above 2 leaves the
                // previous format unchanged.
                when (position) {
                    0 -> {
                        compressFormat = CompressFormat.SEVEN_ZIP
                    }
                    1 -> {
                        compressFormat = CompressFormat.ZIP
                    }
                    2 -> {
                        compressFormat = CompressFormat.XZ
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Selecting position 2 before attaching the listener keeps the spinner and the field in
        // agreement on kNormal; if the listener fires on first layout, it sees that same position.
        view.findViewById<Spinner>(R.id.compressArchiveCompressSpinner).setSelection(2)
        view.findViewById<Spinner>(R.id.compressArchiveCompressSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {
                        compressLevel = Constants.ELevel.kStore
                    }
                    1 -> {
                        compressLevel = Constants.ELevel.kFast
                    }
                    2 -> {
                        compressLevel = Constants.ELevel.kNormal
                    }
                    3 -> {
                        compressLevel = Constants.ELevel.kMaximum
                    }
                    4 -> {
                        compressLevel = Constants.ELevel.kUltra
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        view.findViewById<TextView>(R.id.compressCancelButton).setOnClickListener { alertDialog?.dismiss() }
        view.findViewById<TextView>(R.id.compressCompressButton).setOnClickListener {
            // A blank or whitespace-only name is rejected with a shake, and the dialog stays open.
            if (view.findViewById<TextInputEditText>(R.id.compressEditText).text.toString().isBlank()) {
                view.findViewById<TextInputEditText>(R.id.compressEditText).shake()
                return@setOnClickListener
            }
            // The extension is appended here, so the name "backup" with ZIP becomes "backup.zip";
            // a name that already ends in an extension gets a second one.
            onCompressCallback.invoke(
                    "${view.findViewById<TextInputEditText>(R.id.compressEditText).text}${compressFormat.extension}",
                    compressFormat,
                    compressLevel
            )

            alertDialog?.dismiss()
        }

        builder.setView(view)
    }

    fun show() {
        // Each call creates a new AlertDialog and replaces the reference that the button handlers
        // dismiss.
        alertDialog = builder.create()
        alertDialog?.window?.apply {
            val backgroundDrawable = GradientDrawable()

            backgroundDrawable.setColor(ContextCompat.getColor(alertDialog!!.context, R.color.colorPrimary))
            // Converts 16 dp to pixels with the system display metrics to get the radius of the
            // rounded background corners.
            backgroundDrawable.cornerRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    Resources.getSystem().displayMetrics
            )

            setBackgroundDrawable(backgroundDrawable)
        }

        alertDialog?.show()
    }
}
