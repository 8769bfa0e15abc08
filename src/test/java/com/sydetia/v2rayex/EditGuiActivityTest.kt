/*
 * Tests the form editor for single-outbound profiles. Each test seeds PROFILES and stores a
 * template under VPNCUSTOM, plus EDITID (empty for a new profile) and EDITPROTOCOL. It then opens
 * EditGuiActivity, fills the address and port, and saves through the menu and its confirmation
 * dialog. Results are read back from PROFILES: each entry's content is encoded with Utils.encode,
 * and its first outbound holds what the form wrote.
 */
package com.sydetia.v2rayex

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditGuiActivityTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
    /**
     * The template has both a vnext and a servers entry with an empty address and port 0, plus a
     * tcp stream. New profiles are built from it, as the VMess test shows by reading back its
     * saved vnext.
     */
    private val template = """{"outbounds":[{"protocol":"","settings":{"vnext":[{"address":"","port":0,"users":[{}]}],
        "servers":[{"address":"","port":0}]},"streamSettings":{"network":"tcp"}}]}"""

    private fun open(id: String, protocol: String): EditGuiActivity {
        // These three keys are what the editor reads at start; setup runs it through create, start
        // and resume.
        prefs.edit().putString("VPNCUSTOM", Utils.encrypt(template, "")).putString("EDITID", id)
            .putString("EDITPROTOCOL", protocol).commit()
        return Robolectric.buildActivity(EditGuiActivity::class.java).setup().get()
    }

    private fun save(activity: EditGuiActivity, address: String, port: String) {
        activity.findViewById<EditText>(R.id.editTextAddress).setText(address)
        activity.findViewById<EditText>(R.id.editTextPort).setText(port)
        // Saving takes two steps: the menu action opens a confirmation dialog, and only its
        // positive button writes. The looper is then idled so the write and the finish land before
        // the asserts.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun outbound(profile: JSONObject) =
        JSONObject(Utils.decode(profile.getString("content"))).getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun createsVmessProfileThroughTheForm() {
        prefs.edit().putString("PROFILES", "{}").commit()
        // edited is reset so the check below proves that this save set it to 1.
        edited = 0
        val activity = open("", "VMess")
        save(activity, "vpn.example.org", "443")
        val profiles = JSONObject(prefs.getString("PROFILES", "")!!)
        assertEquals(1, profiles.length())
        // A new profile gets a generated key, so the test takes the single key present.
        val profile = profiles.getJSONObject(profiles.keys().next())
        assertEquals("vpn.example.org:443", profile.getString("domain"))
        val vnext = outbound(profile).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        // The protocol name is stored lowercased: VMess becomes vmess.
        assertEquals("vmess", outbound(profile).getString("protocol"))
        assertEquals("vpn.example.org", vnext.getString("address"))
        assertEquals(443, vnext.getInt("port"))
        assertEquals(1, edited)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun transportSpinnerSwitchesHeaderAndGrpcSections() {
        prefs.edit().putString("PROFILES", "{}").commit()
        val activity = open("", "VLess")
        val spinner = activity.findViewById<Spinner>(R.id.spinnerTransport)
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        // Spinner positions are indexes: position 2 shows neither the header nor the gRPC section,
        // and position 5 shows only the gRPC one.
        spinner.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown(R.id.cardViewHeader) || shown(R.id.textViewHeader) || shown(R.id.cardViewGrpc))
        spinner.setSelection(5)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(R.id.textViewGrpc) && shown(R.id.cardViewGrpc) && !shown(R.id.cardViewHeader))
        val grpc = activity.findViewById<Spinner>(R.id.spinnerGrpc).adapter
        // The gRPC modes are gun then multi, and savesChosenHeaderTypeAndGrpcMode relies on that
        // order when it picks index 1.
        assertEquals(listOf("gun", "multi"), (0 until grpc.count).map { grpc.getItem(it) })
    }

    @Test
    fun emptyAddressStoresNothing() {
        prefs.edit().putString("PROFILES", "{}").commit()
        val activity = open("", "SOCKS")
        // An empty address makes the save fail with a toast; PROFILES stays exactly {} and the
        // screen stays open.
        save(activity, "", "1080")
        assertEquals("Create profile failed!", ShadowToast.getTextOfLatestToast())
        assertEquals("{}", prefs.getString("PROFILES", ""))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun existingProfileFillsTheFormAndIsSavedInPlace() {
        val content = """{"outbounds":[{"protocol":"shadowsocks","settings":{"servers":[{"address":"ss.example.org",
            "port":8388,"method":"aes-256-gcm","password":"secret"}]}}]}"""
        // A stored profile with only a servers list, no streamSettings, and a geoip value of its
        // own.
        prefs.edit().putString("PROFILES", JSONObject().put("42", JSONObject().put("content", Utils.encode(content))
            .put("domain", "ss.example.org:8388").put("geoip", "NL")).toString()).commit()
        // With EDITPROTOCOL empty, the protocol comes from the content (shadowsocks here), and the
        // transport section is hidden.
        val activity = open("42", "")
        fun text(id: Int) = activity.findViewById<EditText>(id).text.toString()
        assertEquals(listOf("ss.example.org", "8388", "secret", "aes-256-gcm"),
            listOf(text(R.id.editTextAddress), text(R.id.editTextPort), text(R.id.editTextPassword), text(R.id.editTextMethod)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutTransport).visibility)
        // Saving under key 42 rewrites that entry in place. There is still one profile, the domain
        // now ends in :9000, geoip is cleared to an empty string and the password is carried back
        // unchanged.
        save(activity, "ss.example.org", "9000")
        val profiles = JSONObject(prefs.getString("PROFILES", "")!!)
        assertEquals(1, profiles.length())
        assertEquals("ss.example.org:9000", profiles.getJSONObject("42").getString("domain"))
        assertEquals("", profiles.getJSONObject("42").getString("geoip"))
        val server = outbound(profiles.getJSONObject("42")).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals(9000, server.getInt("port"))
        assertEquals("secret", server.getString("password"))
    }
    @Test
    fun savesChosenHeaderTypeAndGrpcMode() {
        // Creates one VLess profile with a transport index and a choice on a second spinner, then
        // returns its saved streamSettings. PROFILES is reset each time, so keys().next() is the
        // new entry.
        fun create(transport: Int, spinner: Int, choice: Int): JSONObject {
            prefs.edit().putString("PROFILES", "{}").commit()
            val activity = open("", "VLess")
            activity.findViewById<Spinner>(R.id.spinnerTransport).setSelection(transport)
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<Spinner>(spinner).setSelection(choice)
            save(activity, "gui.example", "8080")
            val profiles = JSONObject(prefs.getString("PROFILES", "")!!)
            return outbound(profiles.getJSONObject(profiles.keys().next())).getJSONObject("streamSettings")
        }
        // Transport 1 saves network kcp, with header index 3 written to kcpSettings.headers.type.
        // Transport 5 saves grpc, and mode index 1 turns grpcSettings.multimode on.
        val kcp = create(1, R.id.spinnerHeader, 3)
        assertEquals("kcp", kcp.getString("network"))
        assertEquals("wechat-video", kcp.getJSONObject("kcpSettings").getJSONObject("headers").getString("type"))
        val grpc = create(5, R.id.spinnerGrpc, 1)
        assertEquals("grpc", grpc.getString("network"))
        assertTrue(grpc.getJSONObject("grpcSettings").getBoolean("multimode"))
    }

    @Test
    fun untouchedHttpHeaderIsKeptOnSave() {
        // A tcp http header built from Utils.getHttpRequest, with its path changed to /x.
        val header = JSONObject().put("type", "http").put("request", JSONObject(Utils.getHttpRequest()).put("path", JSONArray().put("/x")))
        val content = JSONObject(template).apply { getJSONArray("outbounds").getJSONObject(0).put("protocol", "vmess")
            .getJSONObject("streamSettings").put("tcpSettings", JSONObject().put("header", header)) }
        prefs.edit().putString("PROFILES", JSONObject().put("7", JSONObject().put("content", Utils.encode(content.toString()))).toString()).commit()
        val activity = open("7", "")
        // Loading picks http in the header spinner from tcpSettings.header.type.
        assertEquals("http", activity.findViewById<Spinner>(R.id.spinnerHeader).selectedItem)
        save(activity, "tcp.example", "80")
        val saved = outbound(JSONObject(prefs.getString("PROFILES", "")!!).getJSONObject("7"))
            .getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header")
        // Left untouched, the header must be saved back as identical JSON text, custom path
        // included.
        assertEquals(header.toString(), saved.toString())
    }
}
