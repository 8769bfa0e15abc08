/*
 * Measures the TCP connect time to one server entry, then appends the entry and its latency to
 * both activity lists in opposite field orders. Latency is capped at 999 ms.
 */
package com.sydetia.v2rayex

import java.net.InetSocketAddress
import java.net.Socket

internal fun pingServer(openvpn: String, activity: ServersActivity) {
    if (openvpn != "" && openvpn.contains("•")) {
        try {
            // Entries are •-separated. Field 5 is the host, and field 3 gives the port after a
            // colon, or 8080 if it has none. An entry with too few fields falls to the outer
            // catch.
            val array = openvpn.replace("\r", "").replace("\n", "").split("•")
            val server = array[5]
            var port = if(!array[3].contains(":")) "8080" else array[3].split(":")[1]
            var ms = "999"
            try {
                val start = System.currentTimeMillis()
                val socket = Socket()
                socket.sendBufferSize = 8
                socket.connect(InetSocketAddress(server, port.toInt()), 1999)
                socket.close()
                var diff = System.currentTimeMillis() - start
                if(diff <= 0){
                    diff = 1
                }
                // For example, 42 ms becomes "042" and 1500 ms becomes "999". A failed or
                // timed-out connect keeps "999".
                ms = (if(diff > 999) 999L else diff).toString().padStart(3, '0')
            } catch (e: Exception) {
            }
            activity.itemList1.add(openvpn.replace("\r", "").replace("\n", "") + "•" +ms+" ms")
            activity.itemList2.add(ms+" ms•"+openvpn.replace("\r", "").replace("\n", ""))
        } catch (e: Exception) {
            activity.itemList1.add(openvpn.replace("\r", "").replace("\n", "") + "•"+ "999 ms")
            activity.itemList2.add("999 ms•"+openvpn.replace("\r", "").replace("\n", ""))
        }
    }
}
