package com.sydetia.v2rayex

import android.app.Activity
import android.widget.ArrayAdapter

/** The shuffled VPNGATE entries, shown as they are while their latency is checked. */
class ListAdapterS1(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_servers, R.id.server, input)
