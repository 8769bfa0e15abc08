/*
 * Checks the DNS provider list. Each stored row is a name, a first DNS and a second DNS, and rows
 * are joined by a bullet. The screen pings local TCP servers, then replaces its adapter with
 * ListAdapterL2 rows prefixed by a latency. Tapping a finished row opens a dialog whose positive
 * button stores the two addresses and returns to the dashboard. Every server and socket a test
 * opens goes into closing and is closed after the test, so its port is freed.
 */
package com.sydetia.v2rayex

import android.graphics.Color
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DnsListActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
    private val closing = ArrayList<AutoCloseable>()

    @After
    fun tearDown() = closing.forEach { it.close() }

    /** A local server on a three-digit port (the code pings the name's last three characters). */
    private fun server(): ServerSocket = (100..999).shuffled().firstNotNullOf {
        // A port already in use makes the constructor throw; runCatching turns that into null, so
        // firstNotNullOf tries the next shuffled port.
        runCatching { ServerSocket(it, 1, InetAddress.getLoopbackAddress()) }.getOrNull()
    }.also { closing.add(it) }

    private fun launch(vararg rows: String): Pair<DnsListActivity, ListView> {
        prefs.edit().putString("VPNDNS", rows.joinToString("•")).commit()
        val activity = Robolectric.buildActivity(DnsListActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.listView)
    }

    /**
     * Clicks with no row view, then runs the main looper so any dialog or posted work is in place
     * before the asserts.
     */
    private fun ListView.tap(position: Int) {
        performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pingedProvidersAreListedAndAgreeingStoresTheChoice() {
        val fast = server()
        // a full accept queue: the next connect waits until the ping's timeout
        val slow = server()
        // Both connects target the slow server. A connect that times out after 300 ms is absorbed
        // by runCatching, and the sockets stay open so the queue stays full.
        repeat(2) { Socket().also { s -> closing.add(s) }.runCatching { connect(slow.localSocketAddress, 300) } }
        val (activity, list) = launch("Slow${slow.localPort},127.0.0.1,127.0.0.3",
            "Fast${fast.localPort},127.0.0.1,127.0.0.2")

        // A tap while the pings are still running opens no dialog.
        list.tap(0)
        assertNull(ShadowDialog.getLatestDialog())

        // Rows come back ordered by latency, so Fast is first although it was stored second. The
        // timed-out Slow row shows 999 ms, in the color Utils.htmlColor gives for 999.
        assertTrue(idleUntil { list.adapter is ListAdapterL2 })
        assertEquals(2, list.adapter.count)
        assertTrue((list.adapter.getItem(0) as String).matches(Regex("\\d{3} ms,Fast\\d+,127.0.0.1,127.0.0.2")))
        assertEquals("999 ms,Slow${slow.localPort},127.0.0.1,127.0.0.3", list.adapter.getItem(1))
        val latency = list.adapter.getView(1, null, list).findViewById<TextView>(R.id.latency)
        assertEquals("999 ms", latency.text.toString())
        assertEquals(Color.parseColor(Utils.htmlColor(999)), latency.currentTextColor)

        list.tap(0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("127.0.0.1", prefs.getString("SETUPDNS1", ""))
        assertEquals("127.0.0.2", prefs.getString("SETUPDNS2", ""))
        assertEquals("127.0.0.1", setupdns1)
        assertEquals("127.0.0.2", setupdns2)
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelStoresNothing() {
        val (activity, list) = launch("One${server().localPort},127.0.0.1,127.0.0.2")
        assertTrue(idleUntil { list.adapter is ListAdapterL2 })
        list.tap(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel writes no SETUPDNS1, starts no screen and leaves the list open.
        assertFalse(prefs.contains("SETUPDNS1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
