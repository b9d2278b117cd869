/*
 * Shows a password prompt and reports the answer to two optional listeners. Done with a non-blank
 * entry passes the text first to callback's guiSetPassword, then to onPassword, and dismisses.
 * Close passes null to guiSetPassword only and dismisses. Listeners left null are skipped, so a
 * caller that sets neither learns nothing.
 */
package zennetro.gzxzextract.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import zennetro.gzxzextract.R
import zennetro.gzxzextract.lib.ExtractCallback

class PasswordDialog: DialogFragment() {
    var onPassword: ((String) -> Unit)? = null
    var callback: ExtractCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches cannot close it, so the two buttons are the only way
        // out.
        isCancelable = false
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, once the dialog window exists, to size the window to its content and
        // apply the app's background drawable.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.decorView?.background = ResourcesCompat.getDrawable(resources, R.drawable.dialog_loading_bg, context?.theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_password_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.passwordDoneButton).setOnClickListener {
            val password = requireView().findViewById<EditText>(R.id.passwordEditText).text.toString()
            // Blank or whitespace-only input keeps the dialog open and only shows a toast; no
            // listener is called.
            if(password.isBlank()) {
                context?.let { c ->
                    Toast.makeText(c, "Needs password to extract data", Toast.LENGTH_SHORT).show()
                }
            } else {
                callback?.guiSetPassword(password)
                onPassword?.invoke(password)
                dismiss()
            }
        }
        requireView().findViewById<Button>(R.id.passwordCloseButton).setOnClickListener {
            // Null tells callback that no password was given; onPassword is not called in this
            // case.
            callback?.guiSetPassword(null)
            dismiss()
        }
    }
}
