/*
 * Each row splits its string at the first "•". The text before it is the latency label and the
 * text after it is the server entry. The first three digits of the latency choose its colour
 * through Utils.htmlColor.
 */
package com.sydetia.v2rayex

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** The pinged "NNN ms•entry" rows: the entry, and its latency coloured by speed. */
class ListAdapterS3(context: Activity, input: List<String>)
    : ArrayAdapter<String>(context, R.layout.listview_servers, input) {
    internal val context: Activity = context
    private val input: List<String> = input

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = context.layoutInflater.inflate(R.layout.listview_servers, null, true)
        val server = rowView.findViewById<TextView>(R.id.server)
        val latency = rowView.findViewById<TextView>(R.id.latency)
        try {
            // substringAfter keeps every later "•", so the entry's own fields stay intact; with no
            // "•" at all, the whole string shows in both views.
            server.text = input[position].substringAfter("•")
            latency.text = input[position].substringBefore("•")
            latency.setTextColor(Color.parseColor(Utils.htmlColor(latency.text.substring(0, 3).toInt())))
        } catch (e: Exception) {}
        return rowView
    }
}
