/*
 * Starts one async ping per server entry in the receiver scope and returns at once, without
 * awaiting any of them.
 */
package com.sydetia.v2rayex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal fun CoroutineScope.pingAllServers(
        openvpn_array: Ref.ObjectRef<List<String>>,
        activity: ServersActivity
) {
    openvpn_array.element.forEach { openvpn -> async { pingServer(openvpn, activity) } }
}
