/*
 * Shows one stored proxy profile as editable JSON and writes the edited text back into shared
 * preferences. onCreate reads the "PROFILES" JSON map from the default preferences, picks the
 * entry keyed by "EDITID", Base64-decodes its "content" field and fills the editor with it,
 * indented by 4 spaces. Saving from the menu asks for confirmation, reparses the text and takes
 * the first outbound's protocol and, for matching protocols, its address and port. It then
 * re-encodes the text into the same entry and stores the whole map again. The up arrow and back
 * both go through a second confirmation dialog before the activity finishes.
 */
package com.sydetia.v2rayex

import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.json.JSONObject

class EditJsonActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editjson)
        // These are the same default preferences the save handler reads again, so both see the
        // same "PROFILES" and "EDITID" values.
        var sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
        setSupportActionBar(findViewById(R.id.toolbarEditJson))
        findViewById<Toolbar>(R.id.toolbarEditJson).setTitleTextColor(ContextCompat.getColor(this,R.color.colorMaster10))
        getSupportActionBar()?.title = "Edit profile "+sharedPref.getString("EDITID","")
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)

        // No try/catch here: if "PROFILES" is missing or has no entry for "EDITID", the JSONObject
        // calls throw and onCreate fails.
        var editText = findViewById<EditText>(R.id.editText)
        // Profile content is stored Base64-encoded; show it as pretty-printed JSON
        editText.setText(JSONObject(Base64.decode(
            JSONObject(sharedPref.getString("PROFILES","").toString())
                .getJSONObject(sharedPref.getString("EDITID","").toString())
                .getString("content").toString()
                .toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                .toString(Charset.forName("UTF-8"))).toString(4))
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editjson, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only action_save is handled here; every other item goes to the superclass.
        return when (item.itemId) {
            R.id.action_save -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Do you want to save profile?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { dialog, id ->
                        try {
                            // Preferences are read again when the button is clicked, not captured
                            // from onCreate.
                            var sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                            var editor = sharedPref.edit()
                            var editText = findViewById<EditText>(R.id.editText)
                            // The whole profile map is parsed, but only the entry under id is
                            // changed before it is written back.
                            var profiles = JSONObject(sharedPref.getString("PROFILES","").toString())
                            var id = sharedPref.getString("EDITID", "").toString()
                            // If no protocol branch matches, domain and port stay empty, so the
                            // stored "domain" becomes just ":".
                            var domain = ""
                            var port = ""
                            var geoip = ""

                            // The text is parsed again for each field. Invalid JSON or a missing
                            // key throws into the catch below, which shows a toast. Preferences
                            // stay untouched then, because apply() runs only after every read
                            // succeeds.
                            var protocol = JSONObject(editText.getText().toString())
                                .getJSONArray("outbounds")
                                .getJSONObject(0)
                                .getString("protocol").toString()
                            // The check uses substring matching, so any protocol string containing
                            // "vmess", "vless" or "trojan" takes the vnext path.
                            if (
                                protocol.contains("vmess") ||
                                protocol.contains("vless") ||
                                protocol.contains("trojan")
                            ) {
                                domain = JSONObject(editText.getText().toString())
                                    .getJSONArray("outbounds")
                                    .getJSONObject(0)
                                    .getJSONObject("settings")
                                    .getJSONArray("vnext")
                                    .getJSONObject(0)
                                    .getString("address").toString()
                                // org.json getString turns a numeric port into text, so a port of
                                // 443 comes out as "443".
                                port = JSONObject(editText.getText().toString())
                                    .getJSONArray("outbounds")
                                    .getJSONObject(0)
                                    .getJSONObject("settings")
                                    .getJSONArray("vnext")
                                    .getJSONObject(0)
                                    .getString("port").toString()
                            } else {
                                // Other protocols read the first entry of settings.servers instead
                                // of settings.vnext.
                                if (protocol.contains("shadowsocks\"") || protocol.contains("socks")) {
                                    domain = JSONObject(editText.getText().toString())
                                        .getJSONArray("outbounds")
                                        .getJSONObject(0)
                                        .getJSONObject("settings")
                                        .getJSONArray("servers")
                                        .getJSONObject(0)
                                        .getString("address").toString()
                                    port = JSONObject(editText.getText().toString())
                                        .getJSONArray("outbounds")
                                        .getJSONObject(0)
                                        .getJSONObject("settings")
                                        .getJSONArray("servers")
                                        .getJSONObject(0)
                                        .getString("port").toString()
                                }
                            }

                            // The text is stored exactly as typed: UTF-8 bytes, Base64 with
                            // NO_WRAP, the reverse of the decoding in onCreate.
                            profiles.getJSONObject(id).put("content", Base64.encodeToString(editText.getText().toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                            // For example, address "example.com" and port "443" are stored as
                            // "example.com:443".
                            profiles.getJSONObject(id).put("domain",domain + ":" + port)
                            profiles.getJSONObject(id).put("geoip",geoip)
                            // The whole map replaces "PROFILES". apply() writes asynchronously, so
                            // finish() does not wait for the disk write.
                            editor.putString("PROFILES",profiles.toString())
                            editor.apply()
                            edited = 1
                            // The activity closes only when the save succeeds. On failure the
                            // editor stays open with the text kept.
                            finish()
                        } catch(e: Exception) { Toast.makeText(this.getApplicationContext(),"Save profile failed!",Toast.LENGTH_SHORT).show() } }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                // The dialog is shown before it is styled, because AlertDialog.getButton returns
                // its buttons only once the dialog is shown.
                val alert = builder.create()
                alert.setTitle("Confirm")
                alert.show()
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
     * The toolbar's up arrow goes through the same close confirmation as the back key.
     */
    override fun onSupportNavigateUp(): Boolean { onBackPressed(); return true }
    /**
     * super.onBackPressed is never called, so back never closes the activity by itself. Only the
     * Agree button's finish() does.
     */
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
        return
    }
    /**
     * A fade transition is applied each time the activity resumes.
     */
    override fun onResume() { super.onResume(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) }
}
