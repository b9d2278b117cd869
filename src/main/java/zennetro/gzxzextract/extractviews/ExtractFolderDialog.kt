/*
 * Shows a bottom sheet with three extraction choices; tapping a row passes the matching
 * ExtractPathType to the caller's callback, then closes the sheet.
 */
package zennetro.gzxzextract.extractviews

import android.content.Context
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import zennetro.gzxzextract.R

class ExtractFolderDialog(
    context: Context,
    callback: (ExtractPathType) -> Unit
) : BottomSheetDialog(
    /* context = */ context,
    /* theme = */ R.style.BottomSheetStyle
) {
    init {
        // Inflated with no parent, because setContentView puts the view into the sheet.
        val view =
            View.inflate(context, R.layout.extract_dialog_view, null)

        setContentView(view)

        view.findViewById<LinearLayoutCompat>(R.id.extDialogHere).setOnClickListener {
            // The callback runs before dismiss, so the choice arrives while the sheet is still
            // showing.
            callback(ExtractPathType.HERE)
            dismiss()
        }

        view.findViewById<LinearLayoutCompat>(R.id.extDialogFolderName).setOnClickListener {
            callback(ExtractPathType.FOLDER)
            dismiss()
        }

        view.findViewById<LinearLayoutCompat>(R.id.extDialogTo).setOnClickListener {
            callback(ExtractPathType.TO)
            dismiss()
        }
    }
}
