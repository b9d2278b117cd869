/*
 * Builds a save dialog with a text field and Cancel and Save buttons, used as a chain: construct,
 * set the callback, then show. Save with blank text shakes the field; otherwise it passes the text
 * to the callback and closes the dialog.
 */
package zennetro.gzxzextract.utils

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import zennetro.gzxzextract.R

class TitleInputDialog(context: Context) {
    private val view = View.inflate(context, R.layout.dialog_save, null)

    private val builder = AlertDialog.Builder(context, R.style.DialogStyle).apply {
        view.findViewById<EditText>(R.id.dialogSaveInput).requestFocus()
        setView(view)
        view.findViewById<TextView>(R.id.ssCancel).setOnClickListener {
            dialog?.dismiss()
        }
    }

    /**
     * Stays null until show runs, so Cancel or Save clicks before then dismiss nothing.
     */
    private var dialog: AlertDialog? = null

    fun init(): TitleInputDialog = this

    fun setPositiveCallback(callback: (String) -> Unit): TitleInputDialog {
        view.findViewById<TextView>(R.id.ssSave).setOnClickListener {
            val s = view.findViewById<EditText>(R.id.dialogSaveInput).text.toString()
            if(s.isBlank()) {
                view.findViewById<EditText>(R.id.dialogSaveInput).shake()
            } else {
                callback(s)
                dialog?.dismiss()
            }
        }
        return this
    }

    fun show() {
        dialog = builder.create().apply {
            // Asks for the soft keyboard to appear with the dialog, since the input field already
            // requested focus.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            show()
        }
    }
}
