/*
 * Builds a fresh row for each string. Line breaks are stripped and the string is split on commas;
 * the first field becomes the title and the next two form the second line. A string with fewer
 * fields throws inside the try, and the views keep whatever was set before the failing index.
 */
package com.sydetia.v2rayex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** DNS provider rows ("name,address 1,address 2") before the ping. */
class ListAdapterL1(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_dns, input) {
    internal val context: Activity = context
    private val input: List<String> = input

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call; convertView is not reused.
        val rowView = context.layoutInflater.inflate(R.layout.listview_dns, null, true)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        try {
            val input = input[position].replace("\r", "").replace("\n", "").split(",")
            remark.text = input[0]
            info.text = input[1] + "\n" + input[2]
        } catch (e: Exception) {}
        return rowView
    }
}
