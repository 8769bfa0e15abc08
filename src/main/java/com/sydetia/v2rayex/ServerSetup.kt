/*
 * Fetches VPN and ad settings for ServersActivity from a remote endpoint and stores them in shared
 * preferences. It builds an encrypted query from the app version, package, device description and
 * a hashed identifier, picks a host by ping, and splits the response into positional fields. The
 * fields go into Ref holders or straight into the editor. If any step throws, loadVpnPrefs runs on
 * the main thread with the same holders. Afterwards the holders and DNS values are written, the
 * editor is applied once, and shuffleServersAndReload runs on the main thread.
 */
package com.sydetia.v2rayex

import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import com.ironsource.mediationsdk.IronSource
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import kotlin.text.replace
import kotlin.text.split
import kotlin.jvm.internal.Ref

internal suspend fun ServersActivity.runServerSetup(
    prefs: SharedPreferences,
    editor: SharedPreferences.Editor,
) {
    // Each value sits in a Ref holder so loadVpnPrefs can receive it by reference from the catch
    // block; each starts empty so the writes after the try always have a string.
    val vpngatehead = Ref.ObjectRef<String>().apply { element = "" }
    val vpngatetail = Ref.ObjectRef<String>().apply { element = "" }
    val vpndns = Ref.ObjectRef<String>().apply { element = "" }
    val vpnconfig = Ref.ObjectRef<String>().apply { element = "" }
    val vpncustom = Ref.ObjectRef<String>().apply { element = "" }
    val vpnextra = Ref.ObjectRef<String>().apply { element = "" }

    try {
        val getpackage = applicationContext.packageName
        // The last part is the name of the VERSION_CODES field found by reflection at index
        // SDK_INT.
        val getosversion = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " +
                android.os.Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[android.os.Build.VERSION.SDK_INT].name
        var getgaid = IronSource.getAdvertiserId(applicationContext)
        // An advertiser ID shorter than 36 characters, the length of a standard UUID string, is
        // replaced by the stored UUID preference; either way only its MD5 hash is sent.
        if (getgaid == "" || getgaid == "" || getgaid.length < 36) {
            getgaid = Utils.MD5(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("UUID", "").toString())
        } else {
            getgaid = Utils.MD5(getgaid)
        }

        var getrequestparam = ("versioncode="
                + applicationContext.getString(R.string.version) + "&packagename="
                + getpackage + "&mobilename=" + getosversion + "&androidid=" + getgaid
                + "&note=VPNSETUP")
        // Plus signs are stripped from the encrypted text before it goes into the URL query.
        getrequestparam = Utils.encrypt(getrequestparam, "").replace("+", "")

        // An unresolvable host throws here and sends control to the catch block.
        val getipaddress = (InetAddress.getByName("vpnprovider.example").hostAddress).toString()

        // Fall back to the direct host when the main one is unreachable
        val getping = Utils.pingIPAddress(getipaddress, "443").toInt()
        var getdomain = "vpnprovider.example"
        // For example, a ping of 999 switches to the direct host, while 120 keeps the main one.
        if (getping >= 999) {
            getdomain = "direct.vpnprovider.example"
        }

        val getcmserver = URL("https://" + getdomain + "/repository/vpnrequestmobile.php?message=" + getrequestparam).readBytes()
        val getdata = String(getcmserver, Charsets.UTF_8).split(*charArrayOf())

        // Fields are positional, from index 0 to 13; a non-numeric first field or a missing index
        // throws into the catch block, and values assigned before that point stay set.
        disabledads = getdata[0].toInt()
        vpngatehead.element = getdata[1]
        vpngatetail.element = getdata[2]
        vpndns.element = getdata[3]
        vpnconfig.element = getdata[4]
        vpncustom.element = getdata[5]

        // These "0" defaults only matter for a key left unset; on success the server values
        // written below replace them before apply.
        if (prefs.getString("DISABLEADS", "").toString() == "") {
            editor.putString("DISABLEADS", "0")
        }
        if (prefs.getString("DISABLEGAMADS", "").toString() == "") {
            editor.putString("DISABLEGAMADS", "0")
        }
        if (prefs.getString("DISABLEGAMNATIVEADS", "").toString() == "") {
            editor.putString("DISABLEGAMNATIVEADS", "0")
        }
        if (prefs.getString("DISABLEADMOBNATIVEADS", "").toString() == "") {
            editor.putString("DISABLEADMOBNATIVEADS", "0")
        }
        if (prefs.getString("ADSRATIO", "").toString() == "") {
            editor.putString("ADSRATIO", "0")
        }

        editor.putString("DISABLEADS", getdata[6])
        editor.putString("DISABLEGAMADS", getdata[7])
        editor.putString("DISABLEGAMNATIVEADS", getdata[8])
        editor.putString("DISABLEADMOBNATIVEADS", getdata[9])
        editor.putString("ADSRATIO", getdata[10])
        vpnextra.element = getdata[11]
        editor.putString("SPEEDA", getdata[12])
        editor.putString("SPEEDB", getdata[13])
    } catch (e: Exception) {
        // The fallback runs on the main thread and receives prefs, every holder and this activity.
        withContext(Dispatchers.Main) {
            loadVpnPrefs(
                vpngatehead,
                prefs,
                vpngatetail,
                vpndns,
                vpnconfig,
                vpncustom,
                vpnextra,
                this@runServerSetup
            )
        }
    }

    editor.putString("", vpngatehead.element)
    // VPNGATE joins head and tail, so "ab" and "cd" are stored as "abcd".
    editor.putString("VPNGATE", vpngatehead.element + vpngatetail.element)
    editor.putString("", vpndns.element)
    editor.putString("VPNCONFIG", vpnconfig.element)
    editor.putString("VPNCUSTOM", vpncustom.element)
    editor.putString("", vpnextra.element)

    // Cloudflare's resolvers are used only when both DNS keys are empty; if either is set, both
    // are read back as stored.
    if (prefs.getString("SETUPDNS1", "").toString() == "" &&
        prefs.getString("SETUPDNS2", "").toString() == ""
    ) {
        setupdns1 = "1.1.1.1"
        setupdns2 = "1.0.0.1"
        editor.putString("SETUPDNS1", "1.1.1.1")
        editor.putString("SETUPDNS2", "1.0.0.1")
    } else {
        setupdns1 = prefs.getString("SETUPDNS1", "").toString()
        setupdns2 = prefs.getString("SETUPDNS2", "").toString()
    }
    // Edits from the success path and from the fallback are committed together by this single
    // apply.
    editor.apply()

    withContext(Dispatchers.Main) {
        shuffleServersAndReload(this@runServerSetup, prefs)
    }
}
