// Stand-in for Unity LevelPlay mediation (not served here): an ad service, not rebuilt.
// Initialisation completes at once and reports success to its listener.
package com.unity3d.mediation

import android.content.Context

class LevelPlayConfiguration

class LevelPlayInitError(val errorMessage: String)

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayInitRequest private constructor(val appKey: String) {
    class Builder(private val appKey: String) {
        /**
         * The formats are dropped here, whereas the real builder passes them on to initialization.
         */
        fun withLegacyAdFormats(formats: List<LevelPlay.AdFormat>) = this
        fun build() = LevelPlayInitRequest(appKey)
    }
}

object LevelPlay {
    enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

    @JvmStatic
    fun init(context: Context, request: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        listener.onInitSuccess(LevelPlayConfiguration())
    }
}
