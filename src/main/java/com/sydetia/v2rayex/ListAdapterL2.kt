/*
 * Splits each string on commas after removing line breaks. Field 0 goes to the latency view, field
 * 1 to the name, and fields 2 and 3 to two lines of info. The name and the latency are then
 * coloured by Utils.htmlColor of the first three characters of field 0.
 */
package com.sydetia.v2rayex

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** DNS provider rows after the ping ("NNN ms,name,address 1,address 2"), latency coloured. */
class ListAdapterL2(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_dns, input) {
    internal val context: Activity = context
    private val input: List<String> = input

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = context.layoutInflater.inflate(R.layout.listview_dns, null, true)
        val remark = rowView.findViewById<TextView>(R.id.remark)
        val info = rowView.findViewById<TextView>(R.id.info)
        val latency = rowView.findViewById<TextView>(R.id.latency)
        try {
            val input = input[position].replace("\r", "").replace("\n", "").split(",")
            latency.text = input[0]
            remark.text = input[1]
            info.text = input[2] + "\n" + input[3]
            // "045 ms" gives 45, which htmlColor compares against speeda and speedb. A short or
            // non-numeric latency throws here and leaves both colours at the layout default.
            remark.setTextColor(Color.parseColor(Utils.htmlColor(input[0].substring(0, 3).toInt())))
            latency.setTextColor(Color.parseColor(Utils.htmlColor(input[0].substring(0, 3).toInt())))
        } catch (e: Exception) {}
        return rowView
    }
}
