/*
 * Extension on LoadingActivity that records a failed connection attempt. It schedules the
 * slow-load dialog on the main looper three seconds later, copies six stored strings from prefs
 * into the caller's Ref holders, shows a long toast, and sets canuse to "0" so the caller can tell
 * the attempt failed.
 */
package com.sydetia.v2rayex

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal fun LoadingActivity.handleProxyFailure(
    vpnfree: Ref.ObjectRef<String>, prefs: SharedPreferences,
    vpnfreev2ray: Ref.ObjectRef<String>, vpndns: Ref.ObjectRef<String>,
    vpnconfig: Ref.ObjectRef<String>, vpncustom: Ref.ObjectRef<String>, vpnss: Ref.ObjectRef<String>,
    activity: LoadingActivity, canuse: Ref.ObjectRef<String>
) {
    val handler = Handler(Looper.getMainLooper())
    // loadDialog returns early once isLoaded is true, so this delayed call does nothing if the
    // hand-off has already happened.
    handler.postDelayed({ activity.loadDialog() }, 3000)
    vpnfree.element = prefs.getString("VPNFREE", "").toString()
    vpnfreev2ray.element = prefs.getString("VPNFREEV2RAY", "").toString()
    vpndns.element = prefs.getString("VPNDNS", "").toString()
    vpnconfig.element = prefs.getString("VPNCONFIG", "").toString()
    vpncustom.element = prefs.getString("VPNCUSTOM", "").toString()
    vpnss.element = prefs.getString("VPNSS", "").toString()
    Toast.makeText(applicationContext,  "Unable to connect to our system, please check your internet connection!",
        Toast.LENGTH_LONG).show()
    canuse.element = "0"
}
