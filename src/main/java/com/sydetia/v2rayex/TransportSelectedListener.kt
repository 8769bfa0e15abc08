/*
 * Runs for each pick on EditGuiActivity's transport spinner. It first resets the header and gRPC
 * sections, then shows the one the chosen transport uses. It also gives the header or gRPC spinner
 * a fresh list of choices. EditGuiActivity calls it first and then selects the profile's stored
 * value in the new lists.
 */
package com.sydetia.v2rayex

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView

/**
 * Transport spinner listener that switches the header and gRPC sections to match the chosen
 * transport.
 */
class TransportSelectedListener(
                             private val textViewHeader: TextView,
                             private val cardViewHeader: CardView,
                             private val textViewGrpc: TextView,
                             private val cardViewGrpc: CardView,
                             private val spinnerHeader: Spinner,
                             private val activity: EditGuiActivity,
                             private val spinnerGrpc: Spinner

) : AdapterView.OnItemSelectedListener {

    /**
     * Nothing to do here; the sections keep their last state.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Every selection first resets to the default layout (header shown, gRPC hidden); the
        // branches below override it.
        textViewHeader.setVisibility(View.VISIBLE)
        cardViewHeader.setVisibility(View.VISIBLE)
        textViewGrpc.setVisibility(View.GONE)
        cardViewGrpc.setVisibility(View.GONE)

        // The adapter items are plain strings, so toString gives the transport name as it appears
        // in EditGuiActivity.transports.
        val selectedItem = (parent?.getItemAtPosition(position)).toString()
        if (selectedItem == "tcp") {
            // tcp offers only none or http, the two types EditGuiActivity writes under
            // tcpSettings.header.
            val items = listOf("none", "http")
            spinnerHeader.setAdapter(ArrayAdapter(activity, R.layout.support_simple_spinner_dropdown_item, items))
        }
        if (selectedItem == "kcp" || selectedItem == "quic") {
            // kcp and quic share one list of header types.
            val items = listOf("none", "srtp", "utp", "wechat-video", "dtls", "wireguard")
            spinnerHeader.setAdapter(ArrayAdapter(activity, R.layout.support_simple_spinner_dropdown_item, items))
        }
        // ws and h2 hide the header section and get an empty header list, so no header type can be
        // picked.
        if (selectedItem == "ws" || selectedItem == "h2") {
            textViewHeader.setVisibility(View.GONE)
            cardViewHeader.setVisibility(View.GONE)
            val items = listOf<String>()
            spinnerHeader.setAdapter(ArrayAdapter(activity, R.layout.support_simple_spinner_dropdown_item, items))
        }
        // Only grpc shows the gRPC section and refills its spinner. Any value matching no branch,
        // including "null" from a null parent, keeps the default layout and leaves the header list
        // as it was.
        if (selectedItem == "grpc") {
            textViewHeader.setVisibility(View.GONE)
            cardViewHeader.setVisibility(View.GONE)
            textViewGrpc.setVisibility(View.VISIBLE)
            cardViewGrpc.setVisibility(View.VISIBLE)
            // When the profile is saved, "gun" maps to grpcSettings.multimode false and "multi"
            // maps to true.
            val items = listOf("gun", "multi")
            spinnerGrpc.setAdapter(ArrayAdapter(activity, R.layout.support_simple_spinner_dropdown_item, items))
        }

    }

}
