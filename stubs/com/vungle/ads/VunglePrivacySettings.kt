// Stand-in for the Vungle SDK (not served here): an ad service, not rebuilt; it takes the
// privacy choices and serves no ad.
package com.vungle.ads

object VunglePrivacySettings {
    /**
     * The choices are discarded, not stored.
     */
    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {}

    @JvmStatic
    fun setCOPPAStatus(isUserCoppa: Boolean) {}

    @JvmStatic
    fun setCCPAStatus(optIn: Boolean) {}
}
