/*
 * Reads the ↓-separated server list from preferences, shuffles it, and shows it through
 * ListAdapterS1. It sets a latency-checking title and then calls the activity's load.
 */
package com.sydetia.v2rayex

import android.content.SharedPreferences
import android.widget.ListView
import java.util.Collections

internal fun shuffleServersAndReload(activity: ServersActivity, sharedPreferences: SharedPreferences) {
    activity.supportActionBar?.title = "Latency checking..."
    val openvpn_array: List<String> = "${sharedPreferences.getString("VPNGATE", "")}".split("↓")
    val listView = activity.findViewById<ListView>(R.id.listView)
    Collections.shuffle(openvpn_array)
    val adapter = ListAdapterS1(activity, openvpn_array)
    listView.adapter = null
    listView.adapter = adapter
    activity.load()
}
