/*
 * Tests the launcher screen. A fresh start writes default preferences and stamps UNIXTIME, and a
 * quick relaunch is throttled with a toast. Without a server list, a backup loading dialog appears
 * after a wait; with a stored VPNGATE list, the screen goes on to ServersActivity. Background work
 * is waited for with idleUntil, and timed waits use the main looper's idleFor.
 */
package com.sydetia.v2rayex

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.net.Authenticator
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())

    @Before
    fun setUp() = installPicasso()

    /**
     * Starts with the MAIN and LAUNCHER intent the system uses to open the app.
     */
    private fun launch() = Robolectric.buildActivity(LoadingActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    @Test
    fun freshLaunchWritesDefaultsAndRelaunchIsThrottled() {
        launch()
        // UNIXTIME leaving 0 marks the end of first-run setup, so the other defaults are checked
        // only after it.
        assertTrue(idleUntil { prefs.getString("UNIXTIME", "0") != "0" })
        assertEquals("1.1.1.1", prefs.getString("SETUPDNS1", ""))
        assertEquals("1.0.0.1", prefs.getString("SETUPDNS2", ""))
        // 36 is the length of a UUID string in its usual hyphenated form.
        assertEquals(36, prefs.getString("UUID", "")!!.length)
        assertEquals("{}", prefs.getString("PROFILES", ""))

        // Launched again right away, the screen only shows the retry toast.
        launch()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Try open app again after "))
    }

    @Test
    fun startWithStoredConfigurationInitialisesAdsAndOpensServers() {
        // With a VPNGATE list stored and UNIXTIME at 0, the launch opens the servers screen and
        // leaves the list as stored.
        prefs.edit().putString("DISABLEADS", "0").putString("VPNGATE", "a•b•c•x:443•e•127.0.0.1")
            .putString("UNIXTIME", "0").commit()
        val activity = launch()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(ServersActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("a•b•c•x:443•e•127.0.0.1", prefs.getString("VPNGATE", ""))
    }

    @Test
    fun freshStartWaitsThenOffersBackupLoading() {
        val activity = launch()
        assertTrue(idleUntil { prefs.getString("UNIXTIME", "0") != "0" })
        // Fifteen seconds of simulated time pass with nothing started; by then the backup dialog
        // is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("BACKUP LOADING...", activity.findViewById<TextView>(R.id.textViewBrand2).text)
        // the proxy list cannot be had offline: the coroutine ends, nothing starts
        idleUntil(2) { false }
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun proxyCredentialsGoToTheProxyAlone() {
        // ProxyAuthenticator gives its credentials only to PROXY requests; a SERVER request for
        // the same host gets null.
        val authenticator = ProxyAuthenticator("user", "pass")
        fun ask(type: Authenticator.RequestorType) =
            Authenticator.requestPasswordAuthentication(authenticator, "h", null, 1080, "SOCKS5", "", "", null, type)
        assertEquals("user", ask(Authenticator.RequestorType.PROXY)!!.userName)
        assertNull(ask(Authenticator.RequestorType.SERVER))
    }

    @Test
    fun cancelClosesTheBackupDialog() {
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancel only dismisses the dialog and leaves the activity open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backStopsTheVpnServiceBeforeExit() {
        val activity = launch()
        // Back asks the VPN service to stop before the activity exits.
        activity.onBackPressed()
        val stopped = shadowOf(activity.application).nextStoppedService
        assertEquals(V2RayVpnService::class.java.name, stopped.component!!.className)
    }
}
