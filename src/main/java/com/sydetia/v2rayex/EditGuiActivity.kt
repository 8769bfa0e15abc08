/*
 * Form editor for the first outbound of one proxy profile: address, port, optional password and
 * method, and the stream transport with its header type or gRPC mode. onCreate loads the JSON from
 * the stored template when EDITID is empty, or else from the Base64 content of PROFILES[EDITID].
 * It fills the fields through server() and picks the transport, which runs
 * TransportSelectedListener and then restores the stored header choice. Saving writes the fields
 * back into the same json object, stores it Base64 encoded in PROFILES under a new time key or
 * over the existing entry, then sets edited and finishes.
 */
package com.sydetia.v2rayex

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class EditGuiActivity : AppCompatActivity() {
    // The profile being edited: an existing profile's content, or the VPNCUSTOM template for a new one.
    private var json = JSONObject()
    /**
     * The order matches the spinner adapter, so a spinner position indexes this list directly in
     * the selection callback.
     */
    private val transports = listOf("tcp", "kcp", "ws", "h2", "quic", "grpc")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editgui)
        var sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
        // An empty EDITID selects create mode, for the title here and for the load and save
        // branches below.
        var id = sharedPref.getString("EDITID", "").toString()
        setSupportActionBar(findViewById(R.id.toolbarEditGui))
        findViewById<Toolbar>(R.id.toolbarEditGui).setTitleTextColor(ContextCompat.getColor(this,R.color.colorMaster10))
        getSupportActionBar()?.title = if (id == "") "Create " + sharedPref.getString("EDITPROTOCOL","") + " profile" else "Edit profile " + id
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)

        var spinnerTransport = findViewById<Spinner>(R.id.spinnerTransport)
        spinnerTransport.setAdapter(ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, transports))
        // The listener is wrapped rather than registered directly, so that after it swaps in new
        // header and gRPC adapters the wrapper can reselect the stored value.
        var listener = TransportSelectedListener(
            findViewById<TextView>(R.id.textViewHeader), findViewById<CardView>(R.id.cardViewHeader),
            findViewById<TextView>(R.id.textViewGrpc), findViewById<CardView>(R.id.cardViewGrpc),
            findViewById<Spinner>(R.id.spinnerHeader), this, findViewById<Spinner>(R.id.spinnerGrpc))
        spinnerTransport.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                listener.onItemSelected(parent, view, position, id)
                // The listener refills the lists: show the header type / gRPC mode the profile already has.
                var value = stored(transports[position])
                // Both spinners are checked. spinnerGrpc has no adapter until grpc is first chosen
                // and is skipped. Otherwise the spinner not used by this transport simply finds no
                // match. For example, tcp with a stored "http" finds index 1 in the none/http
                // list, and grpc yields "gun" or "multi", which only the gRPC list holds.
                for (spinner in listOf(findViewById<Spinner>(R.id.spinnerHeader), findViewById<Spinner>(R.id.spinnerGrpc))) {
                    var adapter = spinner.getAdapter() ?: continue
                    // The adapter items are the plain strings set by the listener, so equality
                    // with the stored value finds its position; no match (-1) leaves the spinner's
                    // current selection alone.
                    var index = (0 until adapter.getCount()).indexOfFirst { adapter.getItem(it) == value }
                    if (index >= 0) spinner.setSelection(index)
                }
            }
        })
        // Any failure here, such as missing outbounds or stored text that does not parse as JSON,
        // is shown as a long toast and leaves the form partly filled.
        try {
            if (id == "") {
                // A new profile starts from the template, set up for the chosen protocol as the
                // import does (vmess / vless keep vnext, the others keep servers).
                json = JSONObject(Utils.decrypt(sharedPref.getString("VPNCUSTOM", "").toString(), ""))
                // Lowercased so that the comparisons below, and hasPassword later, match whatever
                // case EDITPROTOCOL was stored in.
                var protocol = sharedPref.getString("EDITPROTOCOL", "").toString().lowercase()
                var outbound = json.getJSONArray("outbounds").getJSONObject(0)
                outbound.put("protocol", protocol)
                if (protocol == "vmess" || protocol == "vless") {
                    outbound.getJSONObject("settings").remove("servers")
                } else {
                    outbound.getJSONObject("settings").remove("vnext")
                    // Without streamSettings the transport section is hidden and save skips stream
                    // edits, so only new vmess and vless profiles get a transport choice.
                    outbound.remove("streamSettings")
                }
            } else {
                // Existing profiles keep their JSON Base64 encoded under PROFILES[id].content.
                // decode yields "" for bad Base64, which makes the JSONObject constructor throw
                // into the catch below.
                json = JSONObject(Utils.decode(JSONObject(sharedPref.getString("PROFILES", "").toString())
                    .getJSONObject(id).getString("content")))
            }
            var outbound = json.getJSONArray("outbounds").getJSONObject(0)
            // server() walks json again on each call, so these reads and the writes on save reach
            // the same vnext[0] or servers[0] object.
            findViewById<EditText>(R.id.editTextAddress).setText(server().optString("address"))
            findViewById<EditText>(R.id.editTextPort).setText(server().optString("port"))
            findViewById<EditText>(R.id.editTextPassword).setText(server().optString("password"))
            findViewById<EditText>(R.id.editTextMethod).setText(server().optString("method"))
            // The password row is hidden but its fields are still filled; save ignores them unless
            // hasPassword is true.
            if (!hasPassword()) findViewById<View>(R.id.layoutPassword).setVisibility(View.GONE)
            if (outbound.has("streamSettings")) {
                // An unknown or missing network gives indexOf -1, which is clamped to 0 so that
                // tcp, the first transport, is chosen.
                spinnerTransport.setSelection(maxOf(0, transports.indexOf(outbound.getJSONObject("streamSettings").optString("network"))))
            } else {
                findViewById<View>(R.id.layoutTransport).setVisibility(View.GONE)
            }
        } catch (e: Exception) { Toast.makeText(this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show() }
    }
    // vmess / vless keep address and port in vnext, the other protocols in servers.
    private fun server(): JSONObject {
        var settings = json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        // This throws when settings has neither array or the array is empty; every caller runs
        // inside a try block.
        return (if (settings.has("vnext")) settings.getJSONArray("vnext") else settings.getJSONArray("servers")).getJSONObject(0)
    }
    // The header type / gRPC mode the profile holds for a transport, where CustomActivity.importProfile writes it.
    private fun stored(network: String): String {
        // Any missing level returns "", so the spinner matching finds nothing; a profile whose
        // tcpSettings has no header is one example.
        var stream = json.optJSONArray("outbounds")?.optJSONObject(0)?.optJSONObject("streamSettings") ?: return ""
        return when (network) {
            "tcp" -> stream.optJSONObject("tcpSettings")?.optJSONObject("header")?.optString("type") ?: ""
            "kcp", "quic" -> stream.optJSONObject(network + "Settings")?.optJSONObject("headers")?.optString("type") ?: ""
            "grpc" -> if (stream.optJSONObject("grpcSettings")?.optBoolean("multimode") == true) "multi" else "gun"
            else -> ""
        }
    }
    /**
     * Returns the named child object, first putting an empty one when the key is missing or not an
     * object. Nested settings can then be written without null checks; child(child(stream,
     * "tcpSettings"), "header") builds both levels on a bare stream.
     */
    private fun child(parent: JSONObject, name: String): JSONObject {
        if (parent.optJSONObject(name) == null) parent.put(name, JSONObject())
        return parent.getJSONObject(name)
    }
    // The import writes password and method in the clear only for shadowsocks and trojan.
    private fun hasPassword(): Boolean {
        // getString throws when protocol is absent; the try blocks in onCreate and save catch it.
        var protocol = json.getJSONArray("outbounds").getJSONObject(0).getString("protocol")
        return protocol == "shadowsocks" || protocol == "trojan"
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editjson, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                // All saving happens in the positive button callback; Cancel leaves json and
                // preferences untouched.
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Do you want to save profile?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { dialog, which ->
                        try {
                            var sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                            var editor = sharedPref.edit()
                            var id = sharedPref.getString("EDITID", "").toString()
                            var address = findViewById<EditText>(R.id.editTextAddress).getText().toString()
                            var port = findViewById<EditText>(R.id.editTextPort).getText().toString()
                            // An empty address or port stops the save with a toast and keeps the
                            // screen open. A non-numeric port passes this check but throws at
                            // toInt below, ending in "Save profile failed!".
                            if (address == "" || port == "") {
                                Toast.makeText(this.getApplicationContext(), "Create profile failed!", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            server().put("address", address)
                            server().put("port", port.toInt())
                            // Password and method are written only for shadowsocks and trojan,
                            // matching what the form showed.
                            if (hasPassword()) {
                                server().put("password", findViewById<EditText>(R.id.editTextPassword).getText().toString())
                                server().put("method", findViewById<EditText>(R.id.editTextMethod).getText().toString())
                            }
                            var outbound = json.getJSONArray("outbounds").getJSONObject(0)
                            if (outbound.has("streamSettings")) {
                                var stream = outbound.getJSONObject("streamSettings")
                                // The spinner text is the network name itself, taken from
                                // transports.
                                var network = findViewById<Spinner>(R.id.spinnerTransport).getSelectedItem().toString()
                                stream.put("network", network)
                                // The chosen header type / gRPC mode, in the shape that CustomActivity.importProfile writes.
                                var type = findViewById<Spinner>(R.id.spinnerHeader).getSelectedItem()?.toString() ?: "none"
                                if (network == "tcp") {
                                    var header = child(child(stream, "tcpSettings"), "header")
                                    // Any type other than http drops the request block. Choosing
                                    // http adds the empty template from Utils.getHttpRequest only
                                    // when no request exists, so an existing one is kept.
                                    if (type != "http") header.remove("request") else if (!header.has("request")) header.put("request", JSONObject(Utils.getHttpRequest()))
                                    header.put("type", type)
                                }
                                // kcp and quic keep the type under <network>Settings.headers; for
                                // example, quic with "srtp" writes quicSettings.headers.type =
                                // "srtp".
                                if (network == "kcp" || network == "quic") child(child(stream, network + "Settings"), "headers").put("type", type)
                                // Only this branch reads spinnerGrpc, whose adapter exists once
                                // grpc has been selected; ws and h2 only change network.
                                if (network == "grpc") child(stream, "grpcSettings").put("multimode", findViewById<Spinner>(R.id.spinnerGrpc).getSelectedItem().toString() == "multi")
                            }
                            // PROFILES must hold a JSON object; an empty or missing value throws
                            // here and the save fails with a toast.
                            var profiles = JSONObject(sharedPref.getString("PROFILES","").toString())
                            if (id == "") {
                                // A new profile is stored as CustomActivity.saveProfile stores one.
                                val time = System.currentTimeMillis()
                                // The current millisecond time string serves both as the new key
                                // and as the start of the remark.
                                profiles.put(time.toString(), JSONObject())
                                profiles.getJSONObject(time.toString()).put("", time)
                                profiles.getJSONObject(time.toString()).put("remark", time.toString() + " (" + SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(Date()).toString() + ")")
                                // The content is the JSON pretty-printed with an indent of 4 and
                                // then Base64 encoded, the same form onCreate decodes.
                                profiles.getJSONObject(time.toString()).put("content", Utils.encode(json.toString(4)))
                                profiles.getJSONObject(time.toString()).put("type", "auto")
                                profiles.getJSONObject(time.toString()).put("domain", "$address:" + port)
                                profiles.getJSONObject(time.toString()).put("", "")
                                profiles.getJSONObject(time.toString()).put("isocode", "")
                                profiles.getJSONObject(time.toString()).put("ipaddr", "")
                                profiles.getJSONObject(time.toString()).put("tcpport", "")
                                profiles.getJSONObject(time.toString()).put("protocol", "")
                                profiles.getJSONObject(time.toString()).put("transport", "")
                            } else {
                                // An existing one as EditJsonActivity saves it (geoip reset).
                                profiles.getJSONObject(id).put("content", Utils.encode(json.toString(4)))
                                profiles.getJSONObject(id).put("domain", address + ":" + port)
                                profiles.getJSONObject(id).put("geoip", "")
                            }
                            editor.putString("PROFILES",profiles.toString())
                            editor.apply()
                            // edited is set only after the preferences are applied; a failure
                            // before this point leaves it unchanged.
                            edited = 1
                            finish()
                        } catch(e: Exception) { Toast.makeText(this.getApplicationContext(),"Save profile failed!",Toast.LENGTH_SHORT).show() } }
                    .setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                val alert = builder.create()
                alert.setTitle("Confirm")
                alert.show()
                // The window background and button colours are set after show(), once the dialog's
                // views exist.
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * The toolbar's up arrow goes through the same confirm dialog as the back key.
     */
    override fun onSupportNavigateUp(): Boolean { onBackPressed(); return true }
    // Closes only when the user agrees, as in EditJsonActivity.
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Do you want to close the editor?")
            .setCancelable(false)
            .setPositiveButton("→ Agree") { dialog, id -> finish() }
            .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.setTitle("Confirm")
        alert.show()
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
    }
    /**
     * The fade transition is applied on every resume, including the first one.
     */
    override fun onResume() { super.onResume(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) }
}
