// Stand-in for the v2ray core (libv2ray), a native engine built for the device and not served
// here: start(config) reads the JSON config and refuses one without "outbounds"; nothing is proxied.
package libv2ray

import org.json.JSONObject

object V2RayCore {
    var config = ""
        private set
    var isRunning = false
        private set

    fun start(config: String): Boolean {
        if (!JSONObject(config).has("outbounds")) return false
        this.config = config
        isRunning = true
        return true
    }

    fun stop() {
        config = ""
        isRunning = false
    }
}
