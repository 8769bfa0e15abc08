/*
 * Installs a loaded server adapter on the activity's list view, sets the activity's ping field to
 * 1, and titles the action bar with the server count.
 */
package com.sydetia.v2rayex

import android.widget.ListView
import androidx.appcompat.app.ActionBar
import kotlin.jvm.internal.Ref

internal fun applyLoadedServers(
        activity: ServersActivity,
        adapter: ListAdapterS3,
        openvpn_array: Ref.ObjectRef<List<String>>
): ActionBar? {
    activity.ping = 1
    val listView: ListView = activity.findViewById(R.id.listView)
    listView.adapter = null
    listView.adapter = adapter
    // Returns null when there is no support action bar; three entries give the title "3 VPN
    // servers".
    return activity.supportActionBar?.apply { title = "${openvpn_array.element.size} VPN servers" }
}
