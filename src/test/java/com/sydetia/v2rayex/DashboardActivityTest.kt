/*
 * Drives the dashboard under Robolectric and checks how its control button, the stored preferences
 * and V2RayVpnService work together. A click only records an intent, so the tests build and start
 * the service themselves and then read V2RayCore and the shared vpnstatus. Preferences are written
 * and committed before launch, because the activity and the service read them when they start.
 */
package com.sydetia.v2rayex

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import libv2ray.V2RayCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
    private val config = """{"outbounds":[{"protocol":"freedom"}]}"""

    private fun launch() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    /**
     * Stores a config together with both DNS entries, since startService resolves both of them
     * while building the tunnel.
     */
    private fun store(config: String) = prefs.edit().putString("VPNCUSTOMCONFIG", config)
        .putString("SETUPDNS1", "1.1.1.1").putString("SETUPDNS2", "1.0.0.1").commit()

    /**
     * Creates the service and delivers one start command, which runs startService at once; the
     * controller is returned so a test can destroy the service or get the instance.
     */
    private fun runService() = Robolectric.buildService(V2RayVpnService::class.java).create().startCommand(0, 0)

    @Test
    fun controlConnectsAndDisconnectsTheVpnService() {
        store(config)
        val activity = launch()
        val control = activity.findViewById<Button>(R.id.buttonControl)
        assertEquals("Connect", control.text)

        control.performClick()
        // first the system asks for the VPN permission
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
        // Under Robolectric the start request is only recorded; the service body runs in
        // runService below.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component!!.className)
        val service = runService()
        assertTrue(V2RayCore.isRunning)
        assertEquals(config, V2RayCore.config)
        assertEquals(1, vpnstatus)
        assertEquals("Disconnect", control.text)

        // The second click only requests a stop; destroying the controller is what runs onDestroy
        // and so stopService.
        control.performClick()
        val stopped = shadowOf(activity.application).nextStoppedService
        assertEquals(V2RayVpnService::class.java.name, stopped.component!!.className)
        service.destroy()
        assertFalse(V2RayCore.isRunning)
        assertEquals(0, vpnstatus)
        assertEquals("Connect", control.text)
    }

    @Test
    fun showsTheStoredChoiceAndOpensEachScreen() {
        prefs.edit().putString("HOST", "127.0.0.1").putString("DOMAIN", "example.org").putString("PORT", "443").commit()
        // The DNS fields are checked against these two shared values rather than against stored
        // preferences.
        setupdns1 = "1.1.1.1"
        setupdns2 = "1.0.0.1"
        val activity = launch()
        assertEquals("127.0.0.1", activity.findViewById<EditText>(R.id.editTextHostname).text.toString())
        // The protocol label joins the stored DOMAIN and PORT with a colon.
        assertEquals("example.org:443", activity.findViewById<TextView>(R.id.textViewProtocol).text)
        assertEquals("1.1.1.1", activity.findViewById<EditText>(R.id.editTextDNS1).text.toString())
        assertEquals("1.0.0.1", activity.findViewById<EditText>(R.id.editTextDNS2).text.toString())

        mapOf(R.id.buttonList to ServersActivity::class.java, R.id.switchCustom to CustomActivity::class.java,
            R.id.checkBoxCustomDNS to DnsListActivity::class.java, R.id.switchFilter to SearchActivity::class.java
        ).forEach { (id, screen) ->
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity pops one intent, so each click is checked before the next one is
            // made.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun withoutAConfigNoServiceStarts() {
        val activity = launch()
        // With no VPNCUSTOMCONFIG stored, the click ends in a toast and no service is requested.
        activity.findViewById<Button>(R.id.buttonControl).performClick()
        assertEquals("Select a profile first!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun aConfigWithoutOutboundsIsRefused() {
        // This config has no outbounds, so V2RayCore.start refuses it and startService takes the
        // toast-and-stop path, which ends in stopSelf.
        store("""{"inbounds":[]}""")
        val service = runService().get()
        assertFalse(V2RayCore.isRunning)
        assertEquals(0, vpnstatus)
        assertEquals("Invalid V2Ray config!", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
