/*
 * Does the same list, ping-field and title update as applyLoadedServers, then shows a short toast
 * telling the user the ping test failed and should be rerun by hand.
 */
package com.sydetia.v2rayex

import android.widget.ListView
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal fun applyLoadedServersWithError(
        activity: ServersActivity,
        adapter: ListAdapterS3,
        openvpn_array: Ref.ObjectRef<List<String>>
) {
    activity.ping = 1
    val listView: ListView = activity.findViewById(R.id.listView)
    listView.adapter = null
    listView.adapter = adapter
    activity.supportActionBar?.title = "${openvpn_array.element.size} VPN servers"
    // Unlike applyLoadedServers, this returns nothing, so callers get no action bar back to chain
    // on.
    Toast.makeText(
                    activity.applicationContext,
                    "There was an unexpected error in the ping test, please try to check it again manually!",
                    Toast.LENGTH_SHORT
            )
            .show()
}
