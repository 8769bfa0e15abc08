/*
 * Copies six VPN setting strings from shared preferences into the caller's Ref holders, then
 * always shows a toast warning that the network connection is unstable.
 */
package com.sydetia.v2rayex

import android.content.SharedPreferences
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal fun loadVpnPrefs(
        vpnfree: Ref.ObjectRef<String>,
        sharedPreferences: SharedPreferences,
        vpnfreev2ray: Ref.ObjectRef<String>,
        vpndns: Ref.ObjectRef<String>,
        vpnconfig: Ref.ObjectRef<String>,
        vpncustom: Ref.ObjectRef<String>,
        vpnss: Ref.ObjectRef<String>,
        activity: ServersActivity
) {
    // The string template turns the nullable getString result into a non-null String, and a
    // missing key yields the empty default.
    vpnfree.element = "${sharedPreferences.getString("VPNFREE", "")}"
    vpnfreev2ray.element = "${sharedPreferences.getString("VPNFREEV2RAY", "")}"
    vpndns.element = "${sharedPreferences.getString("VPNDNS", "")}"
    vpnconfig.element = "${sharedPreferences.getString("VPNCONFIG", "")}"
    vpncustom.element = "${sharedPreferences.getString("VPNCUSTOM", "")}"
    vpnss.element = "${sharedPreferences.getString("VPNSS", "")}"

    // The toast is shown on every call, whatever values were read above.
    Toast.makeText(
                    activity.applicationContext,
                    "Network connection is not stable!",
                    Toast.LENGTH_SHORT
            )
            .show()
}
