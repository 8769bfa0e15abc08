/*
 * Ad listener that hides the native ad container when an ad fails to load, and a minute later
 * resets the activity's nativeads field to 0.
 */
package com.sydetia.v2rayex

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

internal class NativeAdLoadListener(
        private val nativeAdContainer: RelativeLayout,
        private val activity: ServersActivity
) : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        nativeAdContainer.visibility = View.GONE
        // The reset runs on the main thread after 60000 ms, even if the activity has closed by
        // then.
        Handler(Looper.getMainLooper()).postDelayed({ activity.nativeads = 0 }, 60000L)
    }
}
