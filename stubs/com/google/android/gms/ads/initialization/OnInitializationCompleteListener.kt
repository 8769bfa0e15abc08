// Stand-in for Google Mobile Ads (not served here): the listener MobileAds.initialize calls.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    /**
     * Unlike the real listener, this one receives no initialization status.
     */
    fun onInitializationComplete()
}
