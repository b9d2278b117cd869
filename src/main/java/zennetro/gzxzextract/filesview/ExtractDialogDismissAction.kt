/*
 * Ends an extraction: a failed dismiss is only printed, the host activity may show an
 * interstitial, the fragment's extract action mode is finished and cleared, then the listing
 * refreshes.
 */
package zennetro.gzxzextract.filesview

import zennetro.gzxzextract.extractfragment.ExtractDialog
import zennetro.gzxzextract.utils.asMain

internal class ExtractDialogDismissAction(
    private val dialog: ExtractDialog,
    private val fragment: FileManagerFragment
) : () -> Unit {

    override operator fun invoke() {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dialog.activity?.asMain()?.showInterstitial()

        fragment.extractActionMode?.finish()
        fragment.extractActionMode = null

        fragment.refresh()
    }
}
