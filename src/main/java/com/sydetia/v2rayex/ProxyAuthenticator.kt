package com.sydetia.v2rayex

import java.net.Authenticator
import java.net.PasswordAuthentication

class ProxyAuthenticator(private val proxyUser: String,
                         private val proxyPass: String) : Authenticator() {

    /**
     * Returns the same credentials for every request, whatever host, port or scheme asks.
     */
    override fun getPasswordAuthentication(): PasswordAuthentication {
        return PasswordAuthentication(
            proxyUser, proxyPass.toCharArray())
    }
}
