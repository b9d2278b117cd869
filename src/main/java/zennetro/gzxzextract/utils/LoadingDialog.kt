package zennetro.gzxzextract.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import zennetro.gzxzextract.R

/**
 * A small dialog with a spinner and one line of text, shown while work runs. Only the work's
 * owner closes it.
 */
class LoadingDialog(private val context: Context) {
    private val view = View.inflate(context, R.layout.dialog_loading, null)

    private val dialog = AlertDialog.Builder(context, R.style.DialogStyle)
        .setView(view)
        .setCancelable(false)
        .create()
        .apply { window?.setBackgroundDrawableResource(R.drawable.dialog_loading_bg) }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setText(text: String) {
        view.findViewById<TextView>(R.id.loadingText).text = text
    }

    fun updateCompressFile(name: String) = setText(context.getString(R.string.compressing_file, name))
}
