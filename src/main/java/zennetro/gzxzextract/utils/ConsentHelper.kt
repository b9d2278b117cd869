/*
 * Asks the User Messaging Platform for current consent, shows its form when one is required, and
 * initializes MobileAds once consent allows ad requests. After initialization it calls
 * onCanRequestAds. Either of two callbacks may start initialization, and the AtomicBoolean lets
 * only the first one through.
 */
package zennetro.gzxzextract.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

class ConsentHelper(val onCanRequestAds: () -> Unit) {

    private val isAdsInitialized = AtomicBoolean(false)
    private var consentInfo: ConsentInformation? = null

    fun requestConsentAndInitAds(context: Activity) {
        consentInfo = UserMessagingPlatform.getConsentInformation(context)
        val params = ConsentRequestParameters.Builder()
        consentInfo?.requestConsentInfoUpdate(context, params.build(), {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) {
                it?.also {
                    Log.w("gzxz_", String.format("%s: %s", it.errorCode, it.message))
                }
                // Covers the case where consent becomes available only after the user answers the
                // form.
                if (consentInfo?.canRequestAds() == true) initMobileAds(context)
            }
            // Runs without waiting for the form callback, so a user whose earlier consent still
            // allows ads gets them at once.
            if (consentInfo?.canRequestAds() == true) initMobileAds(context)
        }, {
            Log.w("gzxz_", String.format("%s: %s", it.errorCode, it.message))
        })
    }

    private fun initMobileAds(context: Context) {
        // getAndSet returns the old value, so only the first caller goes on to initialize.
        if (isAdsInitialized.getAndSet(true)) return
        MobileAds.initialize(context)
        onCanRequestAds()
    }

    /**
     * Returns false until requestConsentAndInitAds has stored the consent information.
     */
    fun canShowAds(): Boolean = consentInfo?.canRequestAds() == true
}
