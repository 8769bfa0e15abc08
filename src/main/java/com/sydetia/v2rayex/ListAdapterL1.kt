package com.sydetia.v2rayex

import android.app.Activity
import android.widget.ArrayAdapter

class ListAdapterL1(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, input)
