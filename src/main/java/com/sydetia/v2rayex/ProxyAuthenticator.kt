package com.sydetia.v2rayex

import java.net.Authenticator
import java.net.PasswordAuthentication

class ProxyAuthenticator(private val proxyUser: String,
                         private val proxyPass: String) : Authenticator() {

    /**
     * Returns the credentials only when a proxy asks; any other server gets none.
     */
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        if (requestorType != RequestorType.PROXY) return null
        return PasswordAuthentication(
            proxyUser, proxyPass.toCharArray())
    }
}
