/*
 * Starts the consent flow. Every way out of it (form shown or not needed, or the info update
 * failing) calls initializeMobileAdsSdk, which ignores repeat calls.
 */
package com.sydetia.v2rayex

import android.os.Handler
import android.os.Looper
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

internal fun LoadingActivity.requestConsentAndInit() {
    val params = ConsentRequestParameters.Builder()
        .setTagForUnderAgeOfConsent(false)
        .build()
    consentInformation = UserMessagingPlatform.getConsentInformation(this)
    consentInformation?.requestConsentInfoUpdate(this, params, {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) {
            initializeMobileAdsSdk()
        }
    }, { initializeMobileAdsSdk() })
    // Fallback in case the consent flow never completes
    val handler = Handler(Looper.getMainLooper())
    // After 15 s, if load has not run yet, initializes anyway, so a stalled consent request cannot
    // leave the screen waiting.
    handler.postDelayed({ if (!isLoaded) initializeMobileAdsSdk() }, 15000)
}
