/*
 * Does the same as handleProxyFailure, but without the delayed dialog. It copies six stored
 * strings into the Ref holders, shows a toast through the given activity's application context,
 * and sets canuse to "0".
 */
package com.sydetia.v2rayex

import android.content.SharedPreferences
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal fun LoadingActivity.loadPrefsAndShowError(
    vpnfree: Ref.ObjectRef<String>, prefs: SharedPreferences,
    vpnfreev2ray: Ref.ObjectRef<String>, vpndns: Ref.ObjectRef<String>,
    vpnconfig: Ref.ObjectRef<String>, vpncustom: Ref.ObjectRef<String>, vpnss: Ref.ObjectRef<String>,
    activity: LoadingActivity, canuse: Ref.ObjectRef<String>
) {
    // A missing key returns the "" default, so each holder ends up as an empty string rather than
    // "null".
    vpnfree.element = prefs.getString("VPNFREE", "").toString()
    vpnfreev2ray.element = prefs.getString("VPNFREEV2RAY", "").toString()
    vpndns.element = prefs.getString("VPNDNS", "").toString()
    vpnconfig.element = prefs.getString("VPNCONFIG", "").toString()
    vpncustom.element = prefs.getString("VPNCUSTOM", "").toString()
    vpnss.element = prefs.getString("VPNSS", "").toString()
    Toast.makeText(activity.applicationContext,
        "Unable to connect to our system, please check your internet connection!",
        Toast.LENGTH_LONG).show()
    canuse.element = "0"
}
