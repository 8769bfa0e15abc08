/*
 * Runs the VPN for the app: a start command builds a tunnel interface that routes all IPv4 traffic
 * through it and uses the two stored DNS servers, then starts V2RayCore with the stored
 * VPNCUSTOMCONFIG. Success sets the shared vpnstatus to 1. A false result or any exception shows a
 * toast and falls through to stopService, the same teardown onDestroy uses. That teardown stops
 * the core, closes the tunnel, resets vpnstatus to 0 and stops the service.
 */
package com.sydetia.v2rayex

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.net.InetAddress
import libv2ray.V2RayCore

class V2RayVpnService : VpnService(), ServiceControl {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startService()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopService()
        super.onDestroy()
    }

    override fun getService(): Service = this

    override fun startService() {
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The InetAddress forms: the String ones parse with a call only the device's runtime has.
        tunnel = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.10.10.10"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(mPrefs.getString("SETUPDNS1", "").toString()))
            .addDnsServer(InetAddress.getByName(mPrefs.getString("SETUPDNS2", "").toString()))
            .establish()
        try {
            if (V2RayCore.start(mPrefs.getString("VPNCUSTOMCONFIG", "").toString())) {
                vpnstatus = 1
                return
            }
        } catch (e: Exception) {
        }
        Toast.makeText(applicationContext, "Invalid V2Ray config!", Toast.LENGTH_SHORT).show()
        stopService()
    }

    override fun stopService() {
        V2RayCore.stop()
        tunnel?.close()
        tunnel = null
        vpnstatus = 0
        stopSelf()
    }

    /**
     * Hands a socket descriptor to VpnService.protect so that socket's traffic bypasses the
     * tunnel.
     */
    override fun vpnProtect(socket: Int): Boolean = protect(socket)
}
