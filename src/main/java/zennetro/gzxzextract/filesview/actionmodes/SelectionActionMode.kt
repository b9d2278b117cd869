/*
 * Drives the contextual action bar for a selection of items. onCreateActionMode inflates the
 * selection menu, and each of the three menu ids (delete, compress, select all) is routed to its
 * own optional callback. onDestroyed fires when the mode closes. A callback left null makes its
 * item a silent no-op that still reports the click as handled.
 */
package zennetro.gzxzextract.filesview.actionmodes

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import zennetro.gzxzextract.R

class SelectionActionMode: ActionMode.Callback {
    var onDeleteCallback: (() -> Unit)? = null
    var onCompressCallback: (() -> Unit)? = null
    var onDestroyed: (() -> Unit)? = null
    var onSelectAllCallback: (() -> Unit)? = null

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.selectionDeleteMenuIcon -> { onDeleteCallback?.invoke(); return true }
            R.id.selectionCompressMenuIcon -> { onCompressCallback?.invoke(); return true }
            R.id.selectionSelectAllMenuIcon -> { onSelectAllCallback?.invoke(); return true }
        }
        // Any id other than those three reports the click as not handled.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.selection_menu, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        onDestroyed?.invoke()
    }
}
