package com.sydetia.v2rayex

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.Collections

class ServersActivity : AppCompatActivity() {
    var ping = 0
    val itemList1: MutableList<String> = Collections.synchronizedList(ArrayList())
    val itemList2: MutableList<String> = Collections.synchronizedList(ArrayList())
    var nativeads = 0
    var mInterstitialAd: InterstitialAd? = null
    var mAdManagerInterstitialAd: AdManagerInterstitialAd? = null

    fun load() {
    }
}
