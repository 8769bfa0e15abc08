package com.sydetia.v2rayex

import android.widget.ListView
import androidx.appcompat.app.ActionBar
import kotlin.jvm.internal.Ref

internal fun applyLoadedServers(
        activity: ServersActivity,
        adapater: ListAdapterS3,
        openvpn_array: Ref.ObjectRef<List<String>>
): ActionBar? {
    activity.ping = 1
    val v: ListView = activity.findViewById(R.id.listView)
    // Clearing first makes the ListView rebind even when the same adapter is set again.
    v.adapter = null
    v.adapter = adapater
    return activity.supportActionBar?.apply { title = "${openvpn_array.element.size} VPN servers" }
}
