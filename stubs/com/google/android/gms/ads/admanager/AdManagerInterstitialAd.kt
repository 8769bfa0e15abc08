// Stand-in for Google Ad Manager (not served here): an interstitial never loads.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

abstract class AdManagerInterstitialAdLoadCallback {
    open fun onAdLoaded(ad: AdManagerInterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class AdManagerInterstitialAd private constructor() {
    fun show(activity: Activity) {}

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AdManagerInterstitialAdLoadCallback) {
            // Fails at once here; the real SDK's load callback comes asynchronously.
            callback.onAdFailedToLoad(LoadAdError(3, "No fill: ads are not served here"))
        }
    }
}
