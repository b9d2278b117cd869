/*
 * Keeps its state in private shared preferences named rate_helper, and init is its only entry
 * point, so each start has to call it exactly once. The store page is opened through a market URI
 * built from this app's package name.
 */
package zennetro.gzxzextract.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import zennetro.gzxzextract.R

/**
 * Counts the app's starts and, from the third on, asks to rate the app until the user has
 * chosen Rate.
 */
object RateHelper {
    private const val PREFS = "rate_helper"
    private const val KEY_STARTS = "starts"
    private const val KEY_RATED = "rated"
    private const val STARTS_BEFORE_ASKING = 3

    fun init(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the rated flag is stored, init returns before counting. From then on the count
        // stops growing and no dialog appears again.
        if (prefs.getBoolean(KEY_RATED, false)) return
        // Example: on a fresh install this reads 0, stores 1 and returns. The third call stores 3,
        // passes the check below and shows the dialog. Later only dismisses, so every start after
        // that asks again.
        val starts = prefs.getInt(KEY_STARTS, 0) + 1
        prefs.edit().putInt(KEY_STARTS, starts).apply()
        if (starts < STARTS_BEFORE_ASKING) return

        AlertDialog.Builder(activity, R.style.DialogStyle)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate) { _, _ ->
                prefs.edit().putBoolean(KEY_RATED, true).apply()
                // The flag is saved before the store launch. Even when nothing can handle the
                // market URI, the user is not asked again.
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
                    )
                } catch (e: ActivityNotFoundException) {
                    activity.toast(activity.getString(R.string.error_no_handler))
                }
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }
}
