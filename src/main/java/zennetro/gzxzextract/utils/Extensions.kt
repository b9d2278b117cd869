/*
 * Holds small shared helpers: a safe cast to MainActivity, a short toast, conversion of a File
 * into a FileModel, a horizontal shake animation, and formatting of byte counts.
 */
package zennetro.gzxzextract.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import zennetro.gzxzextract.MainActivity
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

fun Activity.asMain() = this as? MainActivity

fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun File.toFileModel() = FileModel(name, path, isDirectory, extension)

fun View.shake(onStart: (() -> Unit)? = null) {
    // The horizontal offsets shrink from 25 down to 6 and end at 0, so over 300 ms the view shakes
    // and comes back to its place.
    val animation = ObjectAnimator
        .ofFloat(
            this, "translationX", 0f, 25f, -25f, 25f, -25f, 15f,
            -15f, 6f, -6f, 0f
        )
        .setDuration(300L)
    animation.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            onStart?.invoke()
        }
        override fun onAnimationEnd(animation: Animator) { }
        override fun onAnimationCancel(animation: Animator) { }
        override fun onAnimationRepeat(animation: Animator) { }
    })
    animation.start()
}

fun Long.toFileSizeString(): String {
    // Zero and negative sizes give "0" with no unit.
    if (this <= 0) {
        return "0"
    }
    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    // For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, and 1536/1024
    // = 1.5 is then formatted as "1.5 kB". The separators follow the default locale.
    val digitGroup = (log10(toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(this / 1024.0.pow(digitGroup.toDouble())) + " " + units[digitGroup]
}

fun log(data: Any) {
}
