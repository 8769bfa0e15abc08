/*
 * Measures latency for one profile string and records the result in the activity's shared profiles
 * and latency lists. Many of these tasks run concurrently, so every write locks on the activity.
 */
package com.sydetia.v2rayex

import java.net.Inet4Address

internal class PingProfileCoroutine(private val value: String, private val activity: CustomActivity) {
    suspend operator fun invoke() {
        try {
            if (value != "") {
                val array = value.replace("\r", "").replace("\n", "").split("")
                // Field 7 gives the host when it is non-empty; otherwise the host comes from
                // resolving the first piece of field 4.
                val host: String = if (array[7] == "") Inet4Address.getByName(array[4].split(*charArrayOf())[0]).hostAddress; else array[7]
                val port: String  = array[4].split(*charArrayOf())[1]
                // A non-empty field 8 overrides the port used for the check.
                val portToCheck: String = if(array[8] != "") array[8]; else port
                val latency = Utils.pingIPAddress(host, portToCheck)
                synchronized(activity) {
                    activity.profiles.add(value + "" + latency + "")
                    activity.latency.add(latency + "" + value)
                }
            }
        } catch (e: Exception) {
            // On any failure, such as too few fields or a failed lookup, the profile is still
            // recorded, without a latency.
            synchronized(activity) { activity.profiles.add(value + ""); activity.latency.add("" + value) }
        }
    }
}
