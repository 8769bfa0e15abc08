package com.sydetia.v2rayex

import android.app.Activity
import android.widget.ArrayAdapter

class ListAdapterL2(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, input)
