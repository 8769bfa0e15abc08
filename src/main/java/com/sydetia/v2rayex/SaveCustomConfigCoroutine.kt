/*
 * Saves the chosen profile's decoded config, host, domain and port to shared preferences, then
 * opens the dashboard. The host is field 7 when set, otherwise a lookup of field 4's first piece.
 * A host containing a colon, and any exception, both fall back to a fixed host name. Preferences
 * are written with apply before the dashboard starts.
 */
package com.sydetia.v2rayex

import android.content.Intent
import android.content.SharedPreferences
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveCustomConfigCoroutine(private val array: List<String>, private val editor: SharedPreferences.Editor, private val activity: CustomActivity) {
    suspend operator fun invoke() {
        try {
            val host: String = if (array[7] != "") array[7]; else Inet4Address.getByName(array[4].split(*charArrayOf())[0]).hostAddress
            // Only a host without ':' is saved as-is; a host such as an IPv6 literal takes the
            // else branch.
            if(!host.contains(":")) {
                editor.putString("VPNCUSTOMCONFIG", Utils.decode(array[2]))
                editor.putString("HOST", host)
                editor.putString("DOMAIN", array[4].split(*charArrayOf())[0])
                editor.putString("PORT", array[4].split(*charArrayOf())[1])
                editor.apply()
                val intent = Intent(activity.applicationContext, DashboardActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                // This branch starts the dashboard on the current thread, while the other two
                // paths switch to the main dispatcher first.
                activity.startActivity(intent)
            } else {
                // A host containing ':' is replaced by a fixed host name
                editor.putString("VPNCUSTOMCONFIG", Utils.decode(array[2]))
                editor.putString("HOST", "google.com")
                editor.putString("DOMAIN", array[4].split(*charArrayOf())[0])
                editor.putString("PORT", array[4].split(*charArrayOf())[1])
                editor.apply()
                withContext(Dispatchers.Main) { OpenDashboardOnMain(activity)() }
            }
        } catch (e: Exception) {
            // getOrElse keeps the fallback from throwing again on a short field list by turning
            // missing fields into empty strings.
            editor.putString("VPNCUSTOMCONFIG", Utils.decode(array.getOrElse(2) { "" }))
            editor.putString("HOST", "google.com")
            editor.putString("DOMAIN", array.getOrElse(4) { "" }.split(*charArrayOf())[0])
            editor.putString("PORT", array.getOrElse(4) { "" }.split(*charArrayOf()).getOrElse(1) { "" })
            editor.apply()
            withContext(Dispatchers.Main) { OpenDashboardOnMainAfterError(activity)() }
        }
    }
}
