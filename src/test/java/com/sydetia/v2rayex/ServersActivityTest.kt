package com.sydetia.v2rayex

import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServersActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
    private val open = ServerSocket(0)
    private val closed = ServerSocket(0).run { close(); localPort }

    @After
    fun tearDown() = open.close()

    private val stored = "c•c•c•x:$closed•c•127.0.0.1↓o•o•o•x:${open.localPort}•o•127.0.0.1↓nobullet"

    /** Offline: the config request fails, the stored VPNGATE is kept, then every entry is pinged. */
    private fun launchPinged(): ServersActivity {
        prefs.edit().putString("VPNGATE", stored).commit()
        val activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        assertTrue(idleUntil { activity.ping == 1 })
        return activity
    }

    @Test
    fun offlineListIsPingedAndSortedByLatency() {
        val activity = launchPinged()
        assertEquals("Network connection is not stable!", ShadowToast.getTextOfLatestToast())
        assertEquals(stored, prefs.getString("VPNGATE", ""))
        val list = activity.findViewById<ListView>(R.id.listView)
        assertTrue(list.adapter is ListAdapterS3)
        assertEquals(2, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().endsWith("•o•o•o•x:${open.localPort}•o•127.0.0.1"))
        assertEquals("999 ms•c•c•c•x:$closed•c•127.0.0.1", list.adapter.getItem(1))
        assertEquals("2 VPN servers", activity.supportActionBar!!.title)
        // the native ad stand-in never loads: its container hides
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nativeAdContainer).visibility)
    }

    @Test
    fun tapOpensTheDashboardWithTheServer() {
        val activity = launchPinged()
        val list = activity.findViewById<ListView>(R.id.listView)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals("127.0.0.1", prefs.getString("HOST", ""))
        assertEquals("x", prefs.getString("DOMAIN", ""))
        assertEquals(open.localPort.toString(), prefs.getString("PORT", ""))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
    }
}
