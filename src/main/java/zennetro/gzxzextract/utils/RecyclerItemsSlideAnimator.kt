/*
 * Replaces the default add and remove animations of a RecyclerView. Added items start 8 dp higher
 * and transparent, then slide down and fade in over 200 ms. Removed items fade out over 100 ms.
 * Each animation reports its start and end through the dispatch methods, so the RecyclerView knows
 * when the holder is busy and when it is free.
 */
package zennetro.gzxzextract.utils

import android.content.res.Resources
import android.util.TypedValue
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Slide down on items appear
 */
class RecyclerItemsSlideAnimator: DefaultItemAnimator() {
    private val animationDuration = 200L

    private val offsetByY = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        8f, Resources.getSystem().displayMetrics)

    override fun animateAdd(viewHolder: RecyclerView.ViewHolder?): Boolean {
        viewHolder?.itemView?.let { view ->
            view.translationY = -offsetByY
            view.alpha = 0f

            view.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(animationDuration)
                .withStartAction { dispatchAddStarting(viewHolder) }
                .withEndAction { dispatchAddFinished(viewHolder) }
                .start()
        }
        // False tells the base animator that no later runPendingAnimations pass is needed, because
        // the animation has already started.
        return false
    }


    override fun animateRemove(viewHolder: RecyclerView.ViewHolder?): Boolean {
        viewHolder?.itemView?.let { view ->
            view.animate()
                .alpha(0f)
                .setDuration(100)
                .withStartAction { dispatchRemoveStarting(viewHolder) }
                .withEndAction {
                    dispatchRemoveFinished(viewHolder)
                    // Alpha is restored after the fade so the view is not left invisible when it
                    // is reused.
                    view.alpha = 1f
                }
                .start()
        }

        return false
    }
}
