/*
 * Startup screen that fetches the app's configuration from a remote endpoint, stores it in default
 * shared preferences and package-level variables, then runs consent, ad-SDK initialization and the
 * hand-off to ServersActivity. onCreate throttles relaunches through a stored UNIXTIME, schedules
 * a slow-load dialog and runs the request on an IO coroutine. If the request stalls, the dialog
 * offers loadViaProxy, which repeats the same request through a SOCKS proxy taken from a
 * downloaded list. Both paths end in requestConsentAndInit, then initializeMobileAdsSdk, then
 * load, whose isLoaded flag lets the hand-off happen at most once.
 */
package com.sydetia.v2rayex

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.ump.ConsentInformation
import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.vungle.ads.VunglePrivacySettings
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

var appstatus = 0

/**
 * First set from field 0 of the server reply, then replaced by the parsed DISABLEADS preference.
 * It is written from an IO coroutine with no synchronization.
 */
var disabledads = 0

var disabledadmobnativeads = 0

var disabledgamads = 0

var disabledgamnativeads = 0

var data = 0L

var rewardtype = 0

var ads = 0

var edited = 0

var customads = 0

var adsratio = 0

var ipaddr = ""

var setupdns1 = ""

var setupdns2 = ""

var blacklist = ""

var apps = ""

var vpnmode = 0

var vpnstatus = 0

/**
 * speeda and speedb are parsed from SPEEDA and SPEEDB; if either fails to parse, the value already
 * in the variable is kept.
 */
var speeda = 0L

var speedb = 0L

class LoadingActivity : AppCompatActivity() {
    /**
     * getAndSet lets only the first call to initializeMobileAdsSdk run its body on this instance,
     * even though the consent callbacks and a 15 s timer may all call it.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Assigned by requestConsentAndInit and requestConsentOnCreate just before they request a
     * consent update.
     */
    var consentInformation: ConsentInformation? = null
    /**
     * Set to true in load. loadDialog, loadViaProxy and the consent fallback timer all check it so
     * they stop once the hand-off has happened.
     */
    var isLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A launcher MAIN intent that lands on a task this activity is not root of would stack
        // another copy; finishing before super.onCreate drops that copy.
        if (!isTaskRoot) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action.equals(Intent.ACTION_MAIN)) {
                finish()
                return
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        val mPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val mEditor = mPreferences.edit()

        val mImageViewLogo: ImageView = findViewById(R.id.imageViewLogo)
        Picasso.get().load(R.drawable.appicon).into(mImageViewLogo)

        // Seeds UNIXTIME with "0" on first run so the toLong below never parses an empty string.
        if (mPreferences.getString("UNIXTIME", "").toString() == "") {
            mEditor.putString("UNIXTIME", 0.toString())
            mEditor.apply()
        }

        // Relaunch throttle: load stores the hand-off time in UNIXTIME as epoch seconds. Example:
        // stored 1000 and now 1010 gives 10 < 30, so the wait shown is 1000 - 1010 + 30 = 20, and
        // the app exits three seconds later.
        val now: Long = System.currentTimeMillis() / 1000
        if (now - mPreferences.getString("UNIXTIME", "").toString()
                .toLong() < 30
        ) {
            val waitSeconds = mPreferences.getString("UNIXTIME", "").toString()
                .toLong() - now + 30
            val message =
                "Try open app again after $waitSeconds"
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()

            Handler(Looper.getMainLooper()).postDelayed({
                finishAffinity()
                System.exit(-1)
            }, 3000)
            return
        }

        // After 15 s without a hand-off, offers the proxy fallback; loadDialog shows nothing if
        // load has already run.
        Handler(Looper.getMainLooper()).postDelayed({
            loadDialog()
        }, 15000)

        // The request runs on an IO thread in GlobalScope, so it is not tied to the activity's
        // lifecycle and can keep running after the activity finishes.
        GlobalScope.launch(Dispatchers.IO) {
            // canuse becomes "0" when no stored gate configuration exists after a failed request,
            // or when the build is debuggable. "0" ends the coroutine before consent and ad setup.
            var canuse = "1"
            var vpngatehead = ""
            var vpngatetail = ""
            var vpndns = ""
            var vpnconfig = ""
            var vpncustom = ""
            var vpnextra = ""
            try {
                val packagename = applicationContext.packageName
                // Builds "manufacturer model release name", where the last word is the name of the
                // VERSION_CODES field at index SDK_INT, taken by reflection. An index past the
                // field count throws into the outer catch.
                val mobilename =
                    Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].name
                var userid =
                    IronSource.getAdvertiserId(applicationContext)
                var androidid = Utils.MD5(userid)
                // Falls back to the stored UUID when the advertising ID is empty or shorter than
                // 36 characters, the length of a UUID string; androidid then becomes the MD5 of
                // that UUID. On the very first run UUID is still empty here, because it is only
                // generated further down.
                if (userid == "" || (userid == "" || userid.length < 36)) {
                    androidid = Utils.MD5(
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .getString("UUID", "")
                            .toString()
                    )
                    userid = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .getString("UUID", "")
                        .toString()
                }
                var adsid = ""
                // Joins the manifest ad application ID with the ad unit string resources and
                // strips every "/". Any failure leaves adsid empty instead of aborting the
                // request.
                try {
                    val appInfo = applicationContext.packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                    adsid =
                        appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID").toString() +
                                getString(R.string.amnativeadsa) +
                                getString(R.string.amnativeadsb) +
                                getString(R.string.ambanneradsa) +
                                getString(R.string.ambanneradsb) +
                                getString(R.string.aminteradsa) +
                                getString(R.string.aminteradsb) +
                                getString(R.string.amrewardads) +
                                getString(R.string.amrinterads) +
                                getString(R.string.ironsource) +
                                getString(R.string.isnativeads) +
                                getString(R.string.isbannerads) +
                                getString(R.string.isinterads) +
                                getString(R.string.isrewardads)
                    try {
                        adsid = adsid.replace("/", "")
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
                val getParameters =
                    "versioncode=" + applicationContext.getString(R.string.version) + "&" +
                            "packagename=" + packagename + "&" +
                            "userid=" + userid + "&" +
                            "mobilename=" + mobilename + "&" +
                            "androidid=" + androidid + "&" +
                            "adsid=" + adsid + "&" +
                            "note=" + "VPNSETUP"
                // Plus signs are removed because in a query string a "+" is read as a space.
                val message = Utils.encrypt(getParameters, "").replace("+", "")
                val servip =
                    InetAddress.getByName("apphost.example").hostAddress.toString()
                // The ping result is a numeric string compared as an Int below; a non-numeric
                // result throws into the catch.
                val servipping = Utils.pingIPAddress(servip, "443")
                var url = URL("https://apphost.example/repository/vpnrequestmobile.php?message=$message")
                // Main host unreachable: use the direct host instead
                if (servipping.toInt() >= 999) {
                    url = URL("https://direct.apphost.example/repository/vpnrequestmobile.php?message=$message")
                }
                // Fields are read by position: 0 ads flag, 1 and 2 the two parts of VPNGATE, 3
                // DNS, 4 VPNCONFIG, 5 VPNCUSTOM, 6–10 the four DISABLE keys and ADSRATIO, 11
                // extra, 12–13 SPEEDA and SPEEDB, 14 CODE, 15 BLACKLIST, and one more at 16. A
                // reply with fewer fields throws partway into the catch, leaving the earlier puts
                // staged in the editor.
                val value = url.readBytes().toString(Charsets.UTF_8).split(*charArrayOf())
                disabledads = value[0].toInt()
                vpngatehead = value[1]
                vpngatetail = value[2]
                vpndns = value[3]
                vpnconfig = value[4]
                vpncustom = value[5]
                // These defaults only fill keys that were never stored. The puts from the reply
                // just below replace all of them except SHAREPORT in the same editor, since the
                // last put for a key wins when apply runs.
                if (mPreferences.getString("DISABLEADS", "").toString() == "") {
                    mEditor.putString("DISABLEADS", "0")
                }
                if (mPreferences.getString("DISABLEGAMADS", "").toString() == "") {
                    mEditor.putString("DISABLEGAMADS", "0")
                }
                if (mPreferences.getString("DISABLEGAMNATIVEADS", "").toString() == "") {
                    mEditor.putString("DISABLEGAMNATIVEADS", "0")
                }
                if (mPreferences.getString("DISABLEADMOBNATIVEADS", "").toString() == "") {
                    mEditor.putString("DISABLEADMOBNATIVEADS", "0")
                }
                if (mPreferences.getString("ADSRATIO", "").toString() == "") {
                    mEditor.putString("ADSRATIO", "0")
                }
                if (mPreferences.getString("SPEEDA", "").toString() == "") {
                    mEditor.putString("SPEEDA", 250.toString())
                }
                if (mPreferences.getString("SPEEDB", "").toString() == "") {
                    mEditor.putString("SPEEDB", 1000.toString())
                }
                if (mPreferences.getString("SHAREPORT", "").toString() == "") {
                    mEditor.putString("SHAREPORT", "10808")
                }
                mEditor.putString("DISABLEADS", value[6])
                mEditor.putString("DISABLEGAMADS", value[7])
                mEditor.putString("DISABLEGAMNATIVEADS", value[8])
                mEditor.putString("DISABLEADMOBNATIVEADS", value[9])
                mEditor.putString("ADSRATIO", value[10])
                vpnextra = value[11]
                mEditor.putString("SPEEDA", value[12])
                mEditor.putString("SPEEDB", value[13])
                // CODE is only overwritten with a value that is neither empty nor "0", so an
                // earlier code survives a reply carrying either.
                if (value[14] != "" && value[14] != "0") {
                    mEditor.putString("CODE", value[14])
                }
                mEditor.putString("BLACKLIST", value[15])
                mEditor.putString("", value[16])
            } catch (e: Exception) {
                // VPNGATE already holds head and tail joined, so on this path vpngatehead receives
                // the whole stored string while the tail stays empty, and the put below writes it
                // back unchanged. vpndns and vpnextra stay empty.
                withContext(Dispatchers.Main) {
                    // Request failed: keep the configuration stored by an earlier run
                    vpngatehead = mPreferences.getString("VPNGATE", "").toString()
                    vpnconfig = mPreferences.getString("VPNCONFIG", "").toString()
                    vpncustom = mPreferences.getString("VPNCUSTOM", "").toString()
                    if (vpngatehead == "") {
                        canuse = "0"
                    }
                }
            }
            mEditor.putString("", vpngatehead)
            // VPNCONFIG and VPNCUSTOM get the reply fields, or their previous values after a
            // failure.
            mEditor.putString("VPNGATE", vpngatehead + vpngatetail)
            mEditor.putString("", vpndns)
            mEditor.putString("VPNCONFIG", vpnconfig)
            mEditor.putString("VPNCUSTOM", vpncustom)
            mEditor.putString("", vpnextra)
            // The defaults apply only when both keys are empty; if just one is set, both are read
            // as stored and the other stays empty.
            if (mPreferences.getString("SETUPDNS1", "")
                    .toString() == "" && mPreferences.getString("SETUPDNS2", "").toString() == ""
            ) {
                setupdns1 = "1.1.1.1"
                setupdns2 = "1.0.0.1"
                mEditor.putString("SETUPDNS1", "1.1.1.1")
                mEditor.putString("SETUPDNS2", "1.0.0.1")
            } else {
                setupdns1 = mPreferences.getString("SETUPDNS1", "").toString()
                setupdns2 = mPreferences.getString("SETUPDNS2", "").toString()
            }
            // UUID is created once and kept, so later runs have it for the userid fallback.
            if (mPreferences.getString("UUID", "").toString() == "") {
                mEditor.putString("UUID", UUID.randomUUID().toString())
            }
            if (mPreferences.getString("PROFILES", "").toString() == "") {
                mEditor.putString("PROFILES", "{}")
            }
            // apply writes to disk asynchronously but updates the in-memory values immediately, so
            // the getString calls below already see them.
            mEditor.apply()

            // DISABLEADS stays empty when no value was ever stored, for example after a failed
            // request on a first run. The code then records UNIXTIME, so the relaunch throttle
            // applies, and stops without loading further.
            if (mPreferences.getString("DISABLEADS", "").toString() == "") {
                val gettime: Long = System.currentTimeMillis() / 1000
                mEditor.putString("UNIXTIME", gettime.toString())
                mEditor.apply()
                return@launch
            }

            // One shared catch: the first value that fails to parse leaves that variable and every
            // later one in this block unchanged.
            try {
                disabledads = mPreferences.getString("DISABLEADS", "").toString().toInt()
                disabledgamads = (
                    mPreferences.getString("DISABLEGAMADS", "").toString().toInt()
                )
                disabledgamnativeads = (
                    mPreferences.getString("DISABLEGAMNATIVEADS", "")
                        .toString().toInt()
                )
                disabledadmobnativeads = (
                    mPreferences.getString("DISABLEADMOBNATIVEADS", "")
                        .toString().toInt()
                )
                adsratio = mPreferences.getString("ADSRATIO", "").toString().toInt()
                speeda = mPreferences.getString("SPEEDA", "").toString().toLong()
                speedb = mPreferences.getString("SPEEDB", "").toString().toLong()
            } catch (e: Exception) {
            }

            // A debuggable build never gets past this point, whatever the request returned.
            if (isDebuggable()) {
                canuse = "0"
            }

            if (canuse == "0") {
                return@launch
            }

            // Switches to the main thread, where the consent request and its form are started.
            withContext(Dispatchers.Main) {
                requestConsentAndInit()
            }
        }
    }

    /**
     * Entered from the consent callbacks and from the 15 s fallback timer. It configures the ad
     * SDKs and then reaches load through LevelPlay or its own 15 s timer.
     */
    fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // The empty completion listener means nothing waits for ad initialization before moving
        // on.
        MobileAds.initialize(
            this,
            OnInitializationCompleteListener {
            })

        // Fixed privacy flags are sent to Vungle (GDPR true with consent message version "1.0.0",
        // COPPA false, CCPA true) whatever the consent form returned.
        VunglePrivacySettings.setGDPRStatus(
            true,
            "1.0.0"
        )
        VunglePrivacySettings.setCOPPAStatus(false)
        VunglePrivacySettings.setCCPAStatus(true)

        initializeIronSourceSdk()

        // Whichever comes first, a LevelPlay callback or this 15 s timer, triggers the hand-off;
        // load ignores later calls.
        Handler(Looper.getMainLooper()).postDelayed({
            load()
        }, 15000)
    }

    /**
     * Starts LevelPlay with the app key resource and three legacy formats. Success, failure and
     * thrown exceptions all go on to load; failures and exceptions also schedule another
     * initialization attempt after 300000 ms (5 minutes).
     */
    private fun initializeIronSourceSdk() {
        try {
            val legacyAdFormats: List<LevelPlay.AdFormat> =
                listOf(LevelPlay.AdFormat.BANNER, LevelPlay.AdFormat.INTERSTITIAL, LevelPlay.AdFormat.REWARDED)
            val initRequest = LevelPlayInitRequest.Builder(getString(R.string.ironsource))
                .withLegacyAdFormats(legacyAdFormats)
                .build()
            LevelPlay.init(this, initRequest, object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    load()
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    load()
                    Handler(Looper.getMainLooper()).postDelayed({ initializeIronSourceSdk() }, 300000)
                }
            })
        } catch (e: Exception) {
            load()
            Handler(Looper.getMainLooper()).postDelayed({ initializeIronSourceSdk() }, 300000)
        }
    }

    /**
     * Runs at most once per instance. It stamps UNIXTIME with the current epoch seconds, which the
     * 30 s relaunch check in onCreate reads, then opens ServersActivity and finishes this screen.
     */
    private fun load() {
        if (isLoaded) {
            return
        }
        isLoaded = true

        val mPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val mEditor = mPreferences.edit()
        val gettime: Long = System.currentTimeMillis() / 1000
        mEditor.putString("UNIXTIME", gettime.toString())
        mEditor.apply()

        val intent = Intent(
            this,
            ServersActivity::class.java
        )
        startActivity(intent)
        finish()
    }

    /**
     * Masks FLAG_DEBUGGABLE out of the application flags; any non-zero result means the build is
     * debuggable.
     */
    private fun isDebuggable(): Boolean {
        val debuggable =
            applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (debuggable != 0) {
            return true
        }
        return false
    }

    /**
     * Back stops the VPN service, ignoring errors, then after one second finishes every activity
     * in the affinity and exits the process. super is not called, so the default back handling
     * does not run.
     */
    override fun onBackPressed() {
        try {
            Utils.stopVService(applicationContext)
        } catch (e: Exception) {
        }
        Handler(Looper.getMainLooper()).postDelayed({
            finishAffinity()
            System.exit(-1)
        }, 1000)
        return
    }

    /**
     * Applies a fade transition each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }

    /**
     * Called by the 15 s timer in onCreate and by handleProxyFailure. Each call builds a new
     * non-cancelable dialog: Agree starts loadViaProxy, while Cancel only closes the dialog and
     * leaves the original request running.
     */
    fun loadDialog() {
        if (isLoaded) {
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Loading longer than usual, there may be a problem with your internet connection to our system (please check your device or network). As a backup, would you like to connect through our intermediate servers?\n")
            .setCancelable(false)
            .setPositiveButton(
                "→ Agree"
            ) { dialog, id -> loadViaProxy() }
            .setNegativeButton(
                "Cancel (wait)"
            ) { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.setTitle("Message")
        alert.show()
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
        alert.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
    }

    /**
     * Fallback path: downloads and decrypts a proxy list, finds a reachable SOCKS proxy and sends
     * the same configuration request through it. Everything after the reply mirrors onCreate.
     */
    private fun loadViaProxy() {
        if (isLoaded) {
            return
        }

        val mTextViewBrand2: TextView = findViewById(R.id.textViewBrand2)
        mTextViewBrand2.text = "BACKUP LOADING..."

        val mPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val mEditor = mPreferences.edit()
        GlobalScope.launch(Dispatchers.IO) {
            var proxyList: String
            try {
                // The random MD5 value in the query gives each fetch a distinct URL, so a cached
                // copy is not returned.
                val guid = UUID.randomUUID().toString()
                val cacheBuster = Utils.MD5(
                    guid
                )
                val url =
                    URL("https://gist.example/proxylist/raw/config?v=$cacheBuster")
                val value = url.readBytes().toString(Charsets.UTF_8)
                proxyList = Utils.decrypt(value, "")
            } catch (e: Exception) {
                proxyList = Utils.decrypt("", "")
            }
            if (proxyList == "") {
                proxyList = Utils.decrypt("", "")
            }
            var canuse = "1"
            var vpngatehead = ""
            var vpngatetail = ""
            var vpndns = ""
            var vpnconfig = ""
            var vpncustom = ""
            var vpnextra = ""
            try {
                val packagename = applicationContext.packageName
                val mobilename =
                    Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].name
                var userid =
                    IronSource.getAdvertiserId(applicationContext)
                var androidid = Utils.MD5(userid)
                if (userid == "" || (userid == "" || userid.length < 36)) {
                    androidid = Utils.MD5(
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .getString("UUID", "")
                            .toString()
                    )
                    userid = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .getString("UUID", "")
                        .toString()
                }
                var adsid = ""
                try {
                    val appInfo = applicationContext.packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                    adsid =
                        appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID").toString() +
                                getString(R.string.amnativeadsa) +
                                getString(R.string.amnativeadsb) +
                                getString(R.string.ambanneradsa) +
                                getString(R.string.ambanneradsb) +
                                getString(R.string.aminteradsa) +
                                getString(R.string.aminteradsb) +
                                getString(R.string.amrewardads) +
                                getString(R.string.amrinterads) +
                                getString(R.string.ironsource) +
                                getString(R.string.isnativeads) +
                                getString(R.string.isbannerads) +
                                getString(R.string.isinterads) +
                                getString(R.string.isrewardads)
                    try {
                        adsid = adsid.replace("/", "")
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
                // Pick a random reachable proxy from the list
                var server = ""
                // The list is read as "password-host;host;...". For "a-h1;h2;", the password is
                // "a" and the hosts are [h1, h2], with blank entries dropped. A list without "-"
                // makes index 1 throw into the catch.
                val proxies = proxyList.split("-")[1].split(";").filter { it.isNotBlank() }
                val untried = proxies.toMutableList()
                var servipping = "999"
                // Tries hosts in random order, each at most once, until one pings below 999 on
                // port 1080. If none does, the coroutine returns before apply, so no configuration
                // is written and canuse plays no part.
                while (untried.isNotEmpty() && servipping.toInt() >= 999) {
                    server = untried.random()
                    untried.remove(server)
                    servipping = Utils.pingIPAddress(server, "1080")
                }
                if (servipping.toInt() >= 999) {
                    return@launch
                }
                val proxyUser = "PROXY_USER"
                val proxyPass = proxyList.split("-")[0]
                // Same parameters as the request in onCreate, except that note also carries "-"
                // followed by the chosen proxy host.
                val getParameters =
                    "versioncode=" + applicationContext.getString(R.string.version) + "&" +
                            "packagename=" + packagename + "&" +
                            "userid=" + userid + "&" +
                            "mobilename=" + mobilename + "&" +
                            "androidid=" + androidid + "&" +
                            "adsid=" + adsid + "&" +
                            "note=" + "VPNSETUP" + "-" + server
                val message = Utils.encrypt(getParameters, "").replace("+", "")
                val url =
                    URL("https://apphost.example/repository/vpnrequestmobile.php?message=$message")
                // setDefault replaces the process-wide authenticator, so any later credential
                // request in the process receives this user and password.
                Authenticator.setDefault(object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication {
                        return PasswordAuthentication(proxyUser, proxyPass.toCharArray())
                    }
                })
                // The request goes through the chosen SOCKS proxy on port 1080 with 15 s connect
                // and read limits; the direct-host fallback from onCreate is not used here.
                val address = InetSocketAddress(server, 1080)
                val proxy = Proxy(Proxy.Type.SOCKS, address)
                val connection = url.openConnection(proxy) as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val value =
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Fields are read by position exactly as in onCreate, including the staged
                // defaults and the CODE rule.
                val value2 = value.split(*charArrayOf())
                disabledads = value2[0].toInt()
                vpngatehead = value2[1]
                vpngatetail = value2[2]
                vpndns = value2[3]
                vpnconfig = value2[4]
                vpncustom = value2[5]
                if (mPreferences.getString("DISABLEADS", "").toString() == "") {
                    mEditor.putString("DISABLEADS", "0")
                }
                if (mPreferences.getString("DISABLEGAMADS", "").toString() == "") {
                    mEditor.putString("DISABLEGAMADS", "0")
                }
                if (mPreferences.getString("DISABLEGAMNATIVEADS", "").toString() == "") {
                    mEditor.putString("DISABLEGAMNATIVEADS", "0")
                }
                if (mPreferences.getString("DISABLEADMOBNATIVEADS", "").toString() == "") {
                    mEditor.putString("DISABLEADMOBNATIVEADS", "0")
                }
                if (mPreferences.getString("ADSRATIO", "").toString() == "") {
                    mEditor.putString("ADSRATIO", "0")
                }
                if (mPreferences.getString("SPEEDA", "").toString() == "") {
                    mEditor.putString("SPEEDA", 250.toString())
                }
                if (mPreferences.getString("SPEEDB", "").toString() == "") {
                    mEditor.putString("SPEEDB", 1000.toString())
                }
                if (mPreferences.getString("SHAREPORT", "").toString() == "") {
                    mEditor.putString("SHAREPORT", "10808")
                }
                mEditor.putString("DISABLEADS", value2[6])
                mEditor.putString("DISABLEGAMADS", value2[7])
                mEditor.putString("DISABLEGAMNATIVEADS", value2[8])
                mEditor.putString("DISABLEADMOBNATIVEADS", value2[9])
                mEditor.putString("ADSRATIO", value2[10])
                vpnextra = value2[11]
                mEditor.putString("SPEEDA", value2[12])
                mEditor.putString("SPEEDB", value2[13])
                if (value2[14] != "" && value2[14] != "0") {
                    mEditor.putString("CODE", value2[14])
                }
                mEditor.putString("BLACKLIST", value2[15])
                mEditor.putString("", value2[16])
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Request failed: keep the configuration stored by an earlier run
                    vpngatehead = mPreferences.getString("VPNGATE", "").toString()
                    vpnconfig = mPreferences.getString("VPNCONFIG", "").toString()
                    vpncustom = mPreferences.getString("VPNCUSTOM", "").toString()
                    if (vpngatehead == "") {
                        canuse = "0"
                    }
                }
            }
            mEditor.putString("", vpngatehead)
            mEditor.putString("VPNGATE", vpngatehead + vpngatetail)
            mEditor.putString("", vpndns)
            mEditor.putString("VPNCONFIG", vpnconfig)
            mEditor.putString("VPNCUSTOM", vpncustom)
            mEditor.putString("", vpnextra)
            if (mPreferences.getString("SETUPDNS1", "")
                    .toString() == "" && mPreferences.getString("SETUPDNS2", "").toString() == ""
            ) {
                setupdns1 = "1.1.1.1"
                setupdns2 = "1.0.0.1"
                mEditor.putString("SETUPDNS1", "1.1.1.1")
                mEditor.putString("SETUPDNS2", "1.0.0.1")
            } else {
                setupdns1 = mPreferences.getString("SETUPDNS1", "").toString()
                setupdns2 = mPreferences.getString("SETUPDNS2", "").toString()
            }
            if (mPreferences.getString("UUID", "").toString() == "") {
                mEditor.putString("UUID", UUID.randomUUID().toString())
            }
            if (mPreferences.getString("PROFILES", "").toString() == "") {
                mEditor.putString("PROFILES", "{}")
            }
            mEditor.apply()

            // Same first-run stop as in onCreate: it records UNIXTIME when DISABLEADS was never
            // stored.
            if (mPreferences.getString("DISABLEADS", "").toString() == "") {
                val gettime: Long = System.currentTimeMillis() / 1000
                mEditor.putString("UNIXTIME", gettime.toString())
                mEditor.apply()
                return@launch
            }

            try {
                disabledads = mPreferences.getString("DISABLEADS", "").toString().toInt()
                disabledgamads = (
                    mPreferences.getString("DISABLEGAMADS", "").toString().toInt()
                )
                disabledgamnativeads = (
                    mPreferences.getString("DISABLEGAMNATIVEADS", "")
                        .toString().toInt()
                )
                disabledadmobnativeads = (
                    mPreferences.getString("DISABLEADMOBNATIVEADS", "")
                        .toString().toInt()
                )
                adsratio = mPreferences.getString("ADSRATIO", "").toString().toInt()
                speeda = mPreferences.getString("SPEEDA", "").toString().toLong()
                speedb = mPreferences.getString("SPEEDB", "").toString().toLong()
            } catch (e: Exception) {
            }

            // As in onCreate, a debuggable build or a missing stored gate configuration ends the
            // coroutine before consent.
            if (isDebuggable()) {
                canuse = "0"
            }

            if (canuse == "0") {
                return@launch
            }

            withContext(Dispatchers.Main) {
                requestConsentAndInit()
            }
        }
    }
}
