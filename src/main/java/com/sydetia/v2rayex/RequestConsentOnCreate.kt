/*
 * Has the same body as requestConsentAndInit: it requests a consent update, shows the form if
 * required, and calls initializeMobileAdsSdk on every outcome.
 */
package com.sydetia.v2rayex

import android.os.Handler
import android.os.Looper
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

internal fun LoadingActivity.requestConsentOnCreate() {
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
    // After 15 s, if isLoaded is still false, calls initializeMobileAdsSdk directly; its atomic
    // flag keeps this from initializing twice.
    handler.postDelayed({ if (!isLoaded) initializeMobileAdsSdk() }, 15000)
}
