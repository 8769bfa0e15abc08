// Stand-in for Google Mobile Ads (not served here): an ad service, not rebuilt.
// Initialisation completes at once; no ad ever loads.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Called synchronously; the real SDK calls later.
        listener.onInitializationComplete()
    }
}
