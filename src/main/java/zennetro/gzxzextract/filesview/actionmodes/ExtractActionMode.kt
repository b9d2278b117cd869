/*
 * Supplies the contextual action bar used while choosing where to extract. It inflates the extract
 * menu with a fixed title and forwards the extractNewFolderMenuIcon item to onNewFolderCallback.
 * It reports teardown through onDestroyed so the owner can leave that mode.
 */
package zennetro.gzxzextract.filesview.actionmodes

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import zennetro.gzxzextract.R

class ExtractActionMode : ActionMode.Callback {
    var onNewFolderCallback: (() -> Unit)? = null
    var onDestroyed: (() -> Unit)? = null

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.extractNewFolderMenuIcon -> {
                onNewFolderCallback?.invoke()

                true
            }
            else -> {
                false
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.extract_menu, menu)
        mode?.title = "Extract to"

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning false tells the framework the menu was not changed when it is prepared again.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        onDestroyed?.invoke()
    }
}
