/*
 * Deletes the fragment's selected items while a "deleting" dialog is shown, then ends selection
 * mode and refreshes the list.
 */
package zennetro.gzxzextract.filesview

import androidx.lifecycle.lifecycleScope
import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.LoadingDialog
import zennetro.gzxzextract.utils.StorageWorkUtils
import kotlinx.coroutines.launch

internal class DeleteSelectedAction(private val fragment: FileManagerFragment) : () -> Unit {
    override fun invoke() {
        fragment.lifecycleScope.launch {
            val progressDialog = LoadingDialog(fragment.requireContext())
            progressDialog.setText(fragment.getString(R.string.deleting))
            progressDialog.show()
            val items = fragment.adapter.getSelectedItems()
            // This is called directly, with no dispatcher switch, so it runs on the scope's
            // dispatcher; the dialog is dismissed only after it returns.
            StorageWorkUtils.delete(items)
            progressDialog.dismiss()
            fragment.selectionActionMode?.finish()
            fragment.refresh()
        }
    }
}
