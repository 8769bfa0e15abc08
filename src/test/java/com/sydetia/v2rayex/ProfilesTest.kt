/*
 * Tests the profile list screen, CustomActivity, and the JSON editor against a PROFILES preference
 * seeded with three profiles plus a VPNCUSTOM template. Every launch first waits for the latency
 * pass, which is over once the list adapter holds the activity's own profiles list. A row tap
 * opens a dialog whose neutral button leads to a Modify list picked by index. Imports from
 * clipboard, QR scan and file are checked through the single new profile they add, found as the
 * only key longer than one character. Dialogs are reached through ShadowDialog's latest one, and
 * every click is followed by idling the main looper.
 */
package com.sydetia.v2rayex

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import org.json.JSONObject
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Every seeded profile carries this content, so a row can be cut at its encoded form to leave
     * the remark.
     */
    private val config = """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"a.example.org","port":443,"users":[{"alterId":0}]}]},"streamSettings":{"network":"ws"}}]}"""
    private val link = "vmess://" + Utils.encode("""{"add":"example.org","port":"8443","net":"tcp","type":"http","host":"h.example.org","tls":"tls"}""")

    /** A profile as saveProfile stores it (its hidden "" keys included). */
    private fun profile(remark: String) = JSONObject().put("", "").put("remark", remark).put("content", Utils.encode(config))
        .put("type", "auto").put("domain", "a.example.org:443").put("isocode", "").put("ipaddr", "")
        .put("tcpport", "").put("protocol", "").put("transport", "")

    @Before
    fun setUp() {
        installPicasso()
        // Keys 1, 2 and 3 hold alpha, gamma and beta, so stored order, A to Z and Z to A all
        // differ.
        prefs.edit().putString("PROFILES", JSONObject().put("1", profile("alpha")).put("2", profile("gamma"))
            .put("3", profile("beta")).toString()).putString("VPNCUSTOM", Utils.encrypt(config, "")).commit()
    }

    private fun launch() = Robolectric.buildActivity(CustomActivity::class.java).setup().get().also { it.pinged() }

    /** Waits for the latency pass to end: its sorted list (activity.profiles itself) is shown. */
    private fun CustomActivity.pinged() = assertTrue(idleUntil {
        // Reads ArrayAdapter's private mObjects by reflection and compares by identity. Only the
        // activity's own list, not a filtered or copied one, means the pass has ended.
        ArrayAdapter::class.java.getDeclaredField("mObjects").apply { isAccessible = true }
            .get(findViewById<ListView>(R.id.listView).adapter) === profiles })

    /** The remarks of the rows shown (a row begins with its remark, then the content). */
    private fun CustomActivity.names() = findViewById<ListView>(R.id.listView).adapter
        .let { ad -> (0 until ad.count).map { (ad.getItem(it) as String).substringBefore(Utils.encode(config)) } }
    private fun CustomActivity.menu(id: Int) = onOptionsItemSelected(RoboMenuItem(id)).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks a button on the newest dialog and idles the looper so its handler has run.
     */
    private fun click(which: Int) = latest().getButton(which).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun stored() = JSONObject(prefs.getString("PROFILES", "")!!)

    /** The one profile saved besides the three of setUp, and its content. */
    private fun imported() = stored().let { j -> j.keys().asSequence().filter { it.length > 1 }.map { j.getJSONObject(it) }.single() }
        .let { it to JSONObject(Utils.decode(it.getString("content"))).getJSONArray("outbounds").getJSONObject(0) }

    @Test
    fun listSearchSortsAndClear() {
        val a = launch()
        assertEquals("Profiles (3)", a.supportActionBar!!.title)
        assertEquals(listOf("gamma", "beta", "alpha"), a.names())
        val search = a.findViewById<Toolbar>(R.id.toolbarCustom).menu.findItem(R.id.action_search).actionView as SearchView
        // The search filter ignores case: BET finds beta.
        search.setQuery("BET", false)
        assertEquals(listOf("beta"), a.names())
        a.menu(R.id.action_sortaz); assertEquals(listOf("alpha", "beta", "gamma"), a.names())
        a.menu(R.id.action_sortza); assertEquals(listOf("gamma", "beta", "alpha"), a.names())
        // Shuffle is only checked to keep the same three remarks.
        a.menu(R.id.action_shuffe); assertEquals(setOf("gamma", "beta", "alpha"), a.names().toSet())
        a.menu(R.id.action_latency); assertEquals(listOf("alpha", "beta", "gamma"), a.names())
        // Reload starts a new latency pass, so pinged waits again before the rows are read.
        a.menu(R.id.action_reload); a.pinged(); assertEquals(listOf("gamma", "beta", "alpha"), a.names())

        a.menu(R.id.action_clear)
        // Clear needs two neutral presses on the dialog. After the first, all three profiles
        // remain; after the second, PROFILES is the empty object and the title count drops to 0.
        click(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(3, stored().length())
        click(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("{}", prefs.getString("PROFILES", ""))
        assertEquals("Profiles (0)", a.supportActionBar!!.title)
    }

    /** The pings run in parallel on IO threads, each adding to the same two lists. */
    @Test
    fun everyProfileOutlivesTheParallelLatencyPass() {
        // Forty profiles reloaded a hundred times give the parallel pings many chances to overlap;
        // the list must still hold all 40 after each pass.
        prefs.edit().putString("PROFILES", JSONObject().apply { repeat(40) { put("$it", profile("p$it")) } }.toString()).commit()
        val a = launch()
        repeat(100) { a.menu(R.id.action_reload); a.pinged(); assertEquals(40, a.profiles.size) }
    }

    @Test
    fun clipboardImportBuildsOnTheTemplateAndBadLinkShowsItsError() {
        val a = launch()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, link))
        a.menu(R.id.action_import_clipboard)
        // The import is confirmed through the dialog's positive button.
        click(AlertDialog.BUTTON_POSITIVE)
        // The link's fields are written into the template's first outbound: add and port into
        // vnext, net as network, tls as security, and host into the Host list of the tcp http
        // header. The domain is host and port joined by a colon.
        val (saved, out) = imported()
        assertEquals("example.org:8443", saved.getString("domain"))
        assertEquals("Profiles (4)", a.supportActionBar!!.title)
        assertEquals("example.org", out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertEquals(8443, out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("tcp", stream.getString("network"))
        assertEquals("tls", stream.getString("security"))
        assertEquals("h.example.org", stream.getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request")
            .getJSONObject("headers").getJSONArray("Host").getString(0))

        // This link's body does not decode to JSON, so the exception text is shown as a toast and
        // no profile is added; the count stays 4.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "vmess://%%%"))
        a.menu(R.id.action_import_clipboard)
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("org.json.JSONException"))
        assertEquals(4, stored().length())
    }

    @Test
    fun qrCodeImportNeedsTheCameraAndTakesTheScanResult() {
        val a = launch()
        a.menu(R.id.action_import_qrcode)
        // Without the camera permission the menu only shows a toast; once the permission is
        // granted, it starts ScannerActivity for a result.
        assertEquals("Unable to obtain the permissionn!", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a.menu(R.id.action_import_qrcode)
        val scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ScannerActivity::class.java.name, scan.component!!.className)
        // The scan comes back as the SCAN_RESULT extra and is imported like a clipboard link.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link))
        assertEquals("example.org:8443", imported().first.getString("domain"))
    }

    @Test
    fun fileImportReadsThePickedFileOnlyWithThePermission() {
        val a = launch()
        val uri = Uri.parse("content://files/profile.txt")
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(link.toByteArray()))
        // Confirms the file import, checks that a chooser wrapping ACTION_GET_CONTENT was started,
        // and answers it with the registered uri.
        val pick = {
            a.menu(R.id.action_import_localfile)
            click(AlertDialog.BUTTON_POSITIVE)
            val chooser = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick()
        // Without the storage permission the picked file is not read, and the three seeded
        // profiles stay alone.
        assertEquals("Unable to obtain the permissionn!", ShadowToast.getTextOfLatestToast())
        assertEquals(3, stored().length())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        pick()
        assertEquals("example.org:8443", imported().first.getString("domain"))
    }

    /** Taps the first row; [which] >= 0 then picks that entry of "Modify". */
    private fun CustomActivity.tapRow(which: Int = -1) {
        val list = findViewById<ListView>(R.id.listView)
        // performItemClick is given the row's view, built from the adapter for position 0.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        if (which < 0) return
        click(AlertDialog.BUTTON_NEUTRAL)
        // The Modify list is a framework AlertDialog, so its entries are clicked by index through
        // its shadow.
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(which)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun CustomActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun selectStoresTheProfileAndOpensTheDashboard() {
        val a = launch()
        a.tapRow()
        // The positive button of the row dialog selects the profile.
        click(AlertDialog.BUTTON_POSITIVE)
        var opened: Intent? = null
        // The dashboard starts after background work. nextStartedActivity pops the intent, so the
        // first one seen is kept for the check.
        assertTrue(idleUntil { a.started()?.also { opened = it } != null })
        assertEquals(DashboardActivity::class.java.name, opened!!.component!!.className)
        // Selecting stores the config along with the host, domain and port the dashboard reads.
        assertTrue(listOf("VPNCUSTOMCONFIG", "HOST", "DOMAIN", "PORT").all { prefs.contains(it) })
    }

    @Test
    fun rowAndMenuEditorsAndGeolocationStartTheirScreens() {
        val a = launch()
        a.tapRow(0)
        assertEquals(EditGuiActivity::class.java.name, a.started().component!!.className)
        // Modify entry 0 opens the form editor with empty EDITID and EDITPROTOCOL, and entry 1
        // opens the JSON editor. Entry 5 sends a view intent for a lookup page with a fixed
        // browser package.
        assertEquals("" to "", prefs.getString("EDITID", null) to prefs.getString("EDITPROTOCOL", null))
        a.tapRow(1)
        assertEquals(EditJsonActivity::class.java.name, a.started().component!!.className)
        a.tapRow(5)
        val tab = a.started()
        assertEquals(Intent.ACTION_VIEW to "com.android.chrome", tab.action to tab.`package`)
        assertTrue(tab.dataString!!.startsWith("https://ip.lookup.example/?lookup="))
        // Each create menu opens the form editor for a new profile, with EDITID empty and that
        // protocol in EDITPROTOCOL.
        mapOf(R.id.action_create_vmess to "VMess", R.id.action_create_vless to "VLess",
            R.id.action_create_shadowsocks to "Shadowsocks", R.id.action_create_socks to "SOCKS").forEach { (id, protocol) ->
            a.menu(id)
            assertEquals(EditGuiActivity::class.java.name, a.started().component!!.className)
            assertEquals("" to protocol, prefs.getString("EDITID", null) to prefs.getString("EDITPROTOCOL", null))
        }
    }

    /** Rows split into single characters, so these actions name profile "" and change nothing. */
    @Test
    fun rowActionsOnProfileNamedByTheHiddenSeparatorChangeNothing() {
        val a = launch()
        val before = prefs.getString("PROFILES", "")
        // Entry 2 asks for a new name in an EditText dialog, and entries 6 and 7 are confirmed
        // with their positive buttons. None of them changes the stored PROFILES text.
        a.tapRow(2)
        (latest().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("renamed")
        click(AlertDialog.BUTTON_POSITIVE)
        a.tapRow(2)
        click(AlertDialog.BUTTON_NEUTRAL)
        a.tapRow(6)
        click(AlertDialog.BUTTON_POSITIVE)
        a.tapRow(7)
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(before, prefs.getString("PROFILES", ""))
        a.tapRow(3) // no QR dialog: the content "decoded" from one character is no JSON
        assertTrue(ShadowDialog.getLatestDialog() is android.app.AlertDialog)
        a.tapRow(4)
        // Entry 4 puts nothing on the clipboard, and none of these entries starts a screen.
        assertFalse((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).hasPrimaryClip())
        assertNull(a.started())
    }

    /** Opens profile "2" in the JSON editor (shown pretty-printed), replaces the text and saves. */
    private fun editJson(text: String): EditJsonActivity {
        // The JSON editor takes the profile id from EDITID.
        prefs.edit().putString("EDITID", "2").commit()
        val e = Robolectric.buildActivity(EditJsonActivity::class.java).setup().get()
        val box = e.findViewById<EditText>(R.id.editText)
        // The box shows the content indented by four spaces, as JSONObject.toString(4) writes it.
        assertEquals(JSONObject(config).toString(4), box.text.toString())
        box.setText(text)
        e.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        click(AlertDialog.BUTTON_POSITIVE)
        return e
    }

    @Test
    fun editJsonSaveRewritesTheProfileAndProfilesReloadOnResume() {
        // The list screen is kept alive so its resume can be checked after the edit.
        val profiles = Robolectric.buildActivity(CustomActivity::class.java).setup().also { it.get().pinged() }
        val text = JSONObject(config).toString(4).replace("a.example.org", "b.example.org").replace("443", "8443")
        val e = editJson(text)
        assertEquals("Edit profile 2", e.supportActionBar!!.title)
        val saved = stored().getJSONObject("2")
        // The edited text is stored as typed, only encoded. The domain is recomputed from the new
        // address and port, and geoip is cleared.
        assertEquals(Utils.encode(text), saved.getString("content"))
        assertEquals("b.example.org:8443" to "", saved.getString("domain") to saved.getString("geoip"))
        assertTrue(e.isFinishing)
        // Saving sets edited to 1; pausing and resuming the list screen brings it back to 0.
        assertEquals(1, edited)
        profiles.pause().resume()
        assertEquals(0, edited)
    }

    @Test
    fun editJsonKeepsTheProfileOnInvalidJson() {
        val before = prefs.getString("PROFILES", "")
        // With truncated JSON, the save shows a toast, the editor stays open and PROFILES is left
        // as it was.
        val e = editJson("{\"outbounds\": [")
        assertEquals("Save profile failed!", ShadowToast.getTextOfLatestToast())
        assertFalse(e.isFinishing)
        assertEquals(before, prefs.getString("PROFILES", ""))
    }
}
