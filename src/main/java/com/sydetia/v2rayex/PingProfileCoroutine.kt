package com.sydetia.v2rayex

import java.net.Inet4Address

internal class PingProfileCoroutine(private val value: String, private val activity: CustomActivity) {
    suspend operator fun invoke() {
        try {
            if (value != "") {
                val array = value.replace("\r", "").replace("\n", "").split("")
                val aHost: String = if (array[7] == "") Inet4Address.getByName(array[4].split(*charArrayOf())[0]).hostAddress; else array[7]
                val aPort: String  = array[4].split(*charArrayOf())[1]
                val hostToCheck: String = if(array[8] != "") array[8]; else aPort
                val check = Utils.pingIPAddress(aHost, hostToCheck)
                synchronized(activity) {
                    activity.profiles.add(value + "" + check + "")
                    activity.latency.add(check + "" + value)
                }
            }
        } catch (e: Exception) {
            synchronized(activity) { activity.profiles.add(value + ""); activity.latency.add("" + value) }
        }
    }
}
