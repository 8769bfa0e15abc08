/*
 * Robolectric tests cover ServersActivity's offline path. The stored VPNFREE and VPNFREEV2RAY
 * lists are seeded with records whose port is either a listening local socket or a port that was
 * just closed, so some pings succeed and some fail. launchPinged builds the activity and waits on
 * the real clock while background work runs, until the activity's ping field equals 1. Records are
 * fields joined by • and ended by ↓, and the port sits after the colon in the fourth field.
 */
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
    /**
     * Port 0 binds a free port chosen by the OS; the kernel completes connections to a listening
     * socket even though accept is never called.
     */
    private val open = ServerSocket(0)
    /**
     * Binds, closes and keeps only the number, so connecting to this port normally fails.
     */
    private val closed = ServerSocket(0).run { close(); localPort }

    @After
    fun tearDown() = open.close()

    /** Offline: the config request fails, VPNGATE is rebuilt from the stored backup lists, then every entry is pinged. */
    private fun launchPinged(): ServersActivity {
        // Yields two records each from VPNFREE (c on the closed port, o on the open one) and
        // VPNFREEV2RAY (v on the open port, and a two-field record, short•only).
        prefs.edit()
            .putString("VPNFREE", "c•c•c•x:$closed•c•127.0.0.1↓o•o•o•x:${open.localPort}•o•127.0.0.1↓")
            .putString("VPNFREEV2RAY", "v•v•v•x:${open.localPort}•v•127.0.0.1↓short•only")
            .commit()
        val activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        // Waits up to idleUntil's default 10 seconds of wall time and fails the test if ping never
        // reaches 1.
        assertTrue(idleUntil { activity.ping == 1 })
        return activity
    }

    @Test
    fun offlineListIsPingedAndSortedByLatency() {
        val activity = launchPinged()
        assertEquals("Network connection is not stable!", ShadowToast.getTextOfLatestToast())
        val list = activity.findViewById<ListView>(R.id.listView)
        assertTrue(list.adapter is ListAdapterS3)
        // Two rows from each stored list make four.
        assertEquals(4, list.adapter.count)
        val rows = (0 until 4).map { list.adapter.getItem(it).toString() }
        // The two reachable rows come first, but their order depends on measured latency, so the
        // prefix up to " ms•" is stripped and they are compared as a set.
        assertEquals(
            setOf("o•o•o•x:${open.localPort}•o•127.0.0.1", "v•v•v•x:${open.localPort}•v•127.0.0.1"),
            rows.take(2).map { it.substringAfter(" ms•") }.toSet()
        )
        // The record on the closed port and the record that is too short both show 999 ms and come
        // last, in this order.
        assertEquals(listOf("999 ms•c•c•c•x:$closed•c•127.0.0.1", "999 ms•short•only"), rows.drop(2))
        assertEquals("4 VPN servers", activity.supportActionBar!!.title)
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
        // The flags must equal REORDER_TO_FRONT exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
    }
}
