/*
 * Contract for a VPN service host: expose the Service, start and stop it, and protect a socket
 * descriptor, returning a Boolean result.
 */
package com.sydetia.v2rayex

import android.app.Service

interface ServiceControl {
    fun getService(): Service
    fun startService()
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
}
