/*
 * Shows the ad manager interstitial on this activity; a null ad does nothing.
 */
package com.sydetia.v2rayex

internal fun ServersActivity.showAds() {
    mAdManagerInterstitialAd?.show(this)
}
