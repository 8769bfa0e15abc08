/*
 * Lists VPNGATE server entries, pings them and lets the user pick one for DashboardActivity.
 * onCreate loads an interstitial of the kind the ad flags allow, wires the list click and starts
 * runServerSetup on an IO coroutine. load pings every "↓"-separated entry concurrently into
 * itemList2, then sorts those rows and hands them to ListAdapterS3 on the main thread. Clicks are
 * ignored unless ping is 1. A click writes HOST, DOMAIN and PORT from the chosen row, then brings
 * DashboardActivity to the front.
 */
package com.sydetia.v2rayex

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServersActivity : AppCompatActivity() {
    /**
     * Only the value 1 enables row selection in the click handler below.
     */
    var ping = 0
    // Filled from concurrent ping coroutines
    val itemList1: MutableList<String> = Collections.synchronizedList(ArrayList())
    val itemList2: MutableList<String> = Collections.synchronizedList(ArrayList())
    var nativeads = 0
    /**
     * At most one of these two is filled, chosen by disabledgamads, and only when its load
     * callback succeeds; it stays null while loading or after a failure.
     */
    var mInterstitialAd: InterstitialAd? = null
    var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        setSupportActionBar(findViewById(R.id.toolbarServers))
        findViewById<Toolbar>(R.id.toolbarServers).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit()

        if (disabledads == 0) {
            if (disabledgamads == 0) {
                AdManagerInterstitialAd.load(this, getString(R.string.aminteradsb), AdRequest.Builder().build(),
                    object : AdManagerInterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: AdManagerInterstitialAd) { mAdManagerInterstitialAd = ad }
                    })
            } else {
                InterstitialAd.load(this, getString(R.string.aminteradsa), AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) { mInterstitialAd = ad }
                    })
            }
        }

        findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, _, position, _ ->
            // Selection is only allowed once the ping results are in
            if (ping != 1) {return@setOnItemClickListener}
            try {
                // Drop the "NNN ms" prefix: the rest are the entry's "•"-separated fields
                val array = parent.getItemAtPosition(position).toString().split("•").drop(1)
                if (disabledads == 0) {
                    if (disabledgamads == 0) showAds() else showAdMobAds()
                }
                // Once the prefix is dropped, index 5 is the host and index 3 is "domain:port";
                // "host:443" gives DOMAIN "host" and PORT "443". A row with too few fields throws,
                // and the click does nothing.
                editor.putString("HOST", array[5])
                editor.putString("DOMAIN", array[3].split(":")[0])
                editor.putString("PORT", array[3].split(":")[1])
                editor.apply()
                val intent = Intent(this, DashboardActivity::class.java)
                // REORDER_TO_FRONT reuses an existing DashboardActivity instead of stacking a new
                // one, so its onResume shows the new values.
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(intent)
            } catch (e: Exception) {
            }
        }

        // Setup runs off the main thread; GlobalScope is not tied to this activity's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            runServerSetup(prefs, editor)
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // nativeads stays 1 while an ad is loading or shown; NativeAdLoadListener resets it
        if (disabledads == 0 && disabledadmobnativeads == 0 && nativeads == 0) {
            nativeads = 1
            AdLoader.Builder(this, getString(R.string.amnativeadsa))
                .withAdListener(NativeAdLoadListener(findViewById<RelativeLayout>(R.id.nativeAdContainer), this))
                .build()
                .loadAd(AdRequest.Builder().build())
        }
    }

    fun load() {
        val activity = this
        // A Ref holder lets the coroutine replace the list that the helper functions read.
        val openvpn_array = Ref.ObjectRef<List<String>>()
        // An empty VPNGATE value still splits into one empty entry.
        openvpn_array.element = "${PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("VPNGATE", "")}".split("↓")
        GlobalScope.launch(Dispatchers.IO) {
            // coroutineScope returns only when every ping started inside it has finished
            coroutineScope {
                pingAllServers(openvpn_array, activity)
            }
            // Only entries that were pinged are listed, as "NNN ms•entry" rows
            openvpn_array.element = itemList2
            // The adapter wraps itemList2 itself, so sorting that list before display sets the row
            // order.
            val adapter = ListAdapterS3(activity, itemList2)
            withContext(Dispatchers.Main) {
                try {
                    // Zero-padded latency first, so text order is latency order
                    Collections.sort(itemList2)
                    applyLoadedServers(activity, adapter, openvpn_array)
                } catch (e: Exception) {
                    // Any failure while sorting or applying goes to the error variant, with the
                    // same adapter and list.
                    applyLoadedServersWithError(activity, adapter, openvpn_array)
                }
            }
        }
    }
}
