/*
 * Shows the activity's AdMob interstitial; a null ad does nothing.
 */
package com.sydetia.v2rayex

internal fun ServersActivity.showAdMobAds() {
    mInterstitialAd?.show(this)
}
