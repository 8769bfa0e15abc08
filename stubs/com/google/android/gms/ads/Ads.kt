// Stand-in for Google Mobile Ads (not served here): an ad service, not rebuilt.
// Every load reports failure, so no ad is ever shown.
package com.google.android.gms.ads

import android.content.Context

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdLoader private constructor(private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        // Fails synchronously inside loadAd, whereas the real SDK reports load results later,
        // asynchronously.
        listener?.onAdFailedToLoad(LoadAdError(3, "No fill: ads are not served here"))
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(listener)
    }
}
