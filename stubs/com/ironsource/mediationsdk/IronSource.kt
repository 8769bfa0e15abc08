// Stand-in for the IronSource SDK (not served here): no advertiser id is known, so callers use
// their own stored UUID.
package com.ironsource.mediationsdk

import android.content.Context

object IronSource {
    @JvmStatic
    fun getAdvertiserId(context: Context): String = ""
}
