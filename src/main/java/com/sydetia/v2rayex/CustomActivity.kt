/*
 * Manages the list of saved VPN profiles: it shows them, imports new ones from share links, JSON
 * text, QR scans or files, and offers actions on each profile. All profiles live as one JSON
 * object under the PROFILES preference, keyed by profile id. Every change re-reads that string,
 * edits it, writes it back with apply and then calls load to rebuild the list. Imports start from
 * a template decoded from the VPNCUSTOM preference, fill its first outbound from the parsed input
 * and pass the finished config to saveProfile. load joins each entry into one row string that the
 * row click handler splits back apart, so both sides must keep the same field order.
 */
package com.sydetia.v2rayex

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import com.tbruyelle.rxpermissions3.RxPermissions
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state is the two public lists below plus the preferences store. Views are looked up by id
 * each time they are needed rather than kept in fields, so every rebind goes through findViewById.
 */
class CustomActivity : AppCompatActivity() {

    /**
     * Public, and this activity is handed to the ping and sort helpers, so entries can come from
     * outside this file. Here it is only cleared by load, sorted by the latency menu item and
     * shown. String sorting puts "100" before "20", because characters are compared left to right.
     */
    val latency = mutableListOf<String>()
    /**
     * The list that search and the sort and shuffle menu items work on. load empties it first. The
     * sort and shuffle actions reorder it in place and bind the same list object to the new
     * adapter, so the adapter and this field share one list.
     */
    val profiles = mutableListOf<String>()
    /**
     * Registered as a property initializer so that it exists before the activity starts, which the
     * activity result API requires. The QR menu item launches it only after the camera permission
     * is granted.
     */
    private val scanQRCodeForConfig = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result?.resultCode == RESULT_OK) {
            // A result without the SCAN_RESULT extra becomes the text "null" through toString, and
            // that text still goes to importProfile.
            importProfile(result?.data?.getStringExtra("SCAN_RESULT").toString())
        }
    }
    /**
     * Receives the document chosen in the system picker. Nothing happens when the picker is
     * cancelled or returns no URI.
     */
    private val chooseFileForConfig = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result?.data?.data
        if (result?.resultCode == RESULT_OK && uri != null) {
            // The read-storage permission is requested only after a file was picked. The grant
            // result and the URI both go to ChooseFileForConfigPermission, which this activity is
            // passed to.
            val rxPermissions = RxPermissions(this)
            rxPermissions
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(ChooseFileForConfigPermission(this@CustomActivity, uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom)
        // The toolbar must be installed as the action bar before supportActionBar is read below,
        // otherwise that property is null and the title and up-arrow setup is skipped.
        setSupportActionBar(findViewById(R.id.toolbarCustom))
        findViewById<Toolbar>(R.id.toolbarCustom).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        supportActionBar?.let {
            it.setTitle("Profiles")
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        // Builds the list on first creation. Later rebuilds come from imports, edits, menu actions
        // and onResume.
        load()
    }

    /**
     * Rebuilds the whole screen from the PROFILES preference: it empties the shared lists,
     * flattens each stored entry into one row string, binds those rows, registers the row click
     * handler and then starts the ping step on a background thread. Any exception while reading or
     * parsing ends in a single failure toast, and the list then keeps whatever adapter it had.
     */
    private fun load() {
        try {
            // Both lists are emptied first so that a reload does not keep rows from profiles that
            // were since renamed or deleted.
            profiles.clear()
            latency.clear()
            val raw = mutableListOf<String>()
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // This one editor is captured by every click callback made below. Each callback puts
            // its values and calls apply on it.
            val edits = preferences.edit()
            val listView = findViewById<ListView>(R.id.listView)
            // If the stored text is not a valid JSON object, the constructor throws and the outer
            // catch shows the failure toast, so no partial list is shown.
            val json = JSONObject(preferences.getString("PROFILES", "").toString())
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getString throws when a key is absent, so one entry lacking any of the eleven
                // fields aborts the whole load, not only that row.
                json.getJSONObject(key).let {
                    // The eleven values are joined in a fixed order: position 1 is the remark, 2
                    // the encoded content, 3 the type and 4 the host:port domain. The click
                    // handler reads fields back by these positions.
                    raw.add(
                        it.getString("").toString() + "" +
                        it.getString("remark").toString() + "" +
                        it.getString("content").toString() + "" +
                        it.getString("type").toString() + "" +
                        it.getString("domain").toString() + "" +
                        it.getString("").toString() + "" +
                        it.getString("isocode").toString() + "" +
                        it.getString("ipaddr").toString() + "" +
                        it.getString("tcpport").toString() + "" +
                        it.getString("protocol").toString() + "" +
                        it.getString("transport").toString()
                    )
                }
            }
            // Shows the entry count, for example "Profiles (3)" for three stored entries. It is
            // set before the sort because sorting does not change the count.
            supportActionBar?.title = "Profiles (${raw.size})"
            // Sorting and then reversing gives descending string order of the joined rows, so the
            // text at the start of each row decides the order. For example, a row starting "b" is
            // listed above one starting "a".
            raw.sort()
            raw.reverse()
            val adapter = ListAdapterCustom(this, raw)
            // Each tap rebuilds the profile's fields from the displayed string, not from storage,
            // so it works the same for the unfiltered list and for search or sort results.
            listView.setOnItemClickListener { parent, view, position, _ ->
                try {
                    // Line breaks are removed before splitting so that a value containing them
                    // cannot shift the field positions that the later indexes rely on.
                    val content = parent.getItemAtPosition(position).toString().replace("\r", "").replace("\n", "").split("")
                    // A twelfth piece, the latency, is present only on rows that carry one. Rows
                    // without it get a blank value, so the index 11 lookup cannot go out of range.
                    val latency = if(content.size > 11) { content[11] } else { "" }
                    // The same values with the first piece moved from the front to the end, used
                    // as the alternative field order below.
                    val rotated = content[1] + "" + content[2] + "" + content[3] + "" + content[4] + "" + content[5] + "" +
                                 content[6] + "" + content[7] + "" + content[8] + "" + content[9] + "" + content[10] + "" +
                                 latency + "" + content[0]
                    // Chooses between keeping the original order and the rotated one based on a
                    // check of the first piece. After this, the actions read fields[0] as the
                    // PROFILES key, fields[1] as the remark, fields[2] as the encoded config and
                    // fields[4] as host and port.
                    val fields = (if (!content[0].contains("")) {
                                    content[0] + "" +
                                    content[1] + "" + content[2] + "" + content[3] + "" + content[4] + "" + content[5] + "" +
                                    content[6] + "" + content[7] + "" + content[8] + "" + content[9] + "" +
                                    content[10] + "" + latency
                                 } else {
                                    rotated
                                 }).replace("\r", "").replace("\n", "").split("")
                    // The top-level dialog for a tapped row: the positive button selects the
                    // profile, the negative button cancels, and the neutral button opens the
                    // action list.
                    val alert = AlertDialog.Builder(this@CustomActivity)
                    alert
                        .setMessage("Do you want to select this profile for VPN connection in dashboard?")
                        .setCancelable(false)
                        .setPositiveButton("→ Select") { _, _ ->
                            GlobalScope.launch(Dispatchers.IO) {
                                // Runs on the IO dispatcher so that saving the chosen profile
                                // through the captured editor does not block the UI thread. The
                                // coroutine is not tied to this activity's lifecycle.
                                SaveCustomConfigCoroutine(fields, edits, this@CustomActivity)()
                            }
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.cancel()
                        }
                        .setNeutralButton("Modify") { _, _ ->
                            val options = arrayOf(
                                            "1. Edit profile (GUI)",
                                            "2. Edit profile (JSON)",
                                            "3. Rename profile",
                                            "4. Share QR code config",
                                            "5. Copy JSON config",
                                            "6. Geolocation this profile",
                                            "7. Update IP address again",
                                            "X. Delete this profile")
                            // The action list uses the platform dialog builder. The BUTTON_*
                            // constants used later come from DialogInterface, so they also match
                            // this dialog.
                            val builder = android.app.AlertDialog.Builder(this@CustomActivity)
                            builder.setTitle("Choose an action below:")
                            // The index of the tapped option picks the action, from 0 for the GUI
                            // editor through 7 for delete. Each branch is an independent if, and
                            // the dialog is dismissed at the end unless a branch returns early.
                            builder.setSingleChoiceItems(options, -1) { dialog, which ->
                                try {
                                    if (which == 0) {
                                        // The editor screens read EDITID to find which stored
                                        // entry to open. The menu's create actions instead set a
                                        // protocol name in EDITPROTOCOL, so this pair of keys
                                        // tells the editor whether to edit or to create.
                                        edits.putString("EDITID", fields[0])
                                        edits.putString("EDITPROTOCOL", "")
                                        edits.apply()
                                        startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                                    }
                                    if (which == 1) {
                                        edits.putString("EDITID", fields[0])
                                        edits.putString("EDITPROTOCOL", "")
                                        edits.apply()
                                        startActivity(Intent(this@CustomActivity, EditJsonActivity::class.java))
                                    }
                                    if (which == 2) {
                                        // Rename shows the current remark as the title and takes
                                        // the new one from a plain text field padded 48 pixels
                                        // left and right.
                                        val edit = EditText(this@CustomActivity)
                                        val dialogs = AlertDialog.Builder(this@CustomActivity)
                                            .setTitle(fields[1])
                                            .setMessage("Enter the name that you want to change below, above is the current remark:")
                                            .setView(edit, 48, 0, 48, 0)
                                            .setPositiveButton("→ Change") { _, _ ->
                                                val remark = edit.text.toString()
                                                if (remark != "") {
                                                    // Storage is parsed again here, not taken from
                                                    // load's copy, so a change saved between load and
                                                    // this tap is not overwritten.
                                                    val json = JSONObject(preferences.getString("PROFILES", "").toString())
                                                    // optJSONObject returns null for an unknown id, and
                                                    // the safe call then skips the put, so an id missing
                                                    // from storage saves the JSON unchanged.
                                                    json.optJSONObject(fields[0])?.put("remark", remark)
                                                    edits.putString("PROFILES", json.toString())
                                                    edits.apply()
                                                    load()
                                                }
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .setNeutralButton("Random") { _, _ ->
                                                val json = JSONObject(preferences.getString("PROFILES", "").toString())
                                                val profile = json.optJSONObject(fields[0])
                                                // The random remark is the MD5 helper applied to the
                                                // output of randomTimeCode.
                                                profile?.put("remark", Utils.MD5(Utils.randomTimeCode()))
                                                edits.putString("PROFILES", json.toString())
                                                edits.apply()
                                                load()
                                            }
                                            .create()
                                            .also {
                                                // The dialog is shown before it is styled, because
                                                // the buttons are only created once the dialog is
                                                // shown. The safe calls keep the styling from
                                                // crashing if a button is missing.
                                                it.show()
                                                it?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                                it?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                                                it?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                                                it?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                                            }
                                    }
                                    if (which == 3) {
                                        // The stored content is decoded and then parsed again.
                                        // toString without an indent gives the compact form, which
                                        // keeps the QR payload short. Content that does not parse
                                        // throws, and the surrounding catch ignores it.
                                        val config = Utils.decode(fields[2])
                                        val image = ImageView(this@CustomActivity)
                                        val qrcode = JSONObject(config).toString()
                                        image.setImageBitmap(Utils.createQRCode(qrcode))
                                        AlertDialog.Builder(this@CustomActivity).setView(image).show()
                                    }
                                    if (which == 4) {
                                        val config = Utils.decode(fields[2])
                                        val clipboard = this@CustomActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        // Indented by four spaces for reading after pasting. This
                                        // differs from the compact text used for the QR code.
                                        val clip = ClipData.newPlainText(null, JSONObject(config).toString(4))
                                        clipboard.setPrimaryClip(clip)
                                        Toast.makeText(this@CustomActivity.applicationContext, "Copied JSON config!", Toast.LENGTH_SHORT).show()
                                    }
                                    if (which == 5) {
                                        // The list is dismissed before the browser opens, because
                                        // the return below skips the shared dismiss at the end of
                                        // the handler.
                                        dialog.dismiss()
                                        // The lookup URL uses only the first piece of the stored
                                        // domain field, so the port part is left out of the query.
                                        val url = "https://ip.lookup.example/?lookup=${fields[4].split(*charArrayOf())[0]}"
                                        val builder = CustomTabsIntent.Builder()
                                        builder.enableUrlBarHiding()
                                        builder.setToolbarColor(ContextCompat.getColor(this@CustomActivity, R.color.colorPrimaryDark))
                                        val customTabsIntent: CustomTabsIntent = builder.build()
                                        try {
                                            // Pinning the intent to the browser package makes
                                            // launchUrl throw when that browser is missing, which
                                            // sends control to the fallback below.
                                            customTabsIntent.intent.setPackage("com.android.chrome")
                                            customTabsIntent.launchUrl(this@CustomActivity, Uri.parse(url))
                                            // Leaves the option handler at this point, which skips
                                            // the remaining branches and the final dismiss that
                                            // already happened above.
                                            return@setSingleChoiceItems
                                        } catch (e: Exception) {
                                            Toast.makeText(this@CustomActivity.applicationContext, "You should install Google Chrome!", Toast.LENGTH_SHORT).show()
                                            // The fallback opens the same URL with a generic view
                                            // intent, so any installed browser can handle it.
                                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ip.lookup.example/?lookup=${fields[4].split(*charArrayOf())[0]}")))
                                        }
                                    }
                                    if (which == 6) {
                                        val alert = AlertDialog.Builder(this@CustomActivity)
                                        alert
                                            .setMessage("To speed up access, the application caches the server's IP address, but there are some services that use dynamic IP for the VPN server, which can affect the experience. Please use this feature to update IP.")
                                            .setCancelable(false)
                                            .setPositiveButton("→ Update") { _, _ ->
                                                val json = JSONObject(preferences.getString("PROFILES", "").toString())
                                                // Clears the cached isocode, ipaddr and one other
                                                // field for this entry. After the reload, the row no
                                                // longer shows the old cached values.
                                                json.optJSONObject(fields[0])?.put("", "")
                                                json.optJSONObject(fields[0])?.put("isocode", "")
                                                json.optJSONObject(fields[0])?.put("ipaddr", "")
                                                edits.putString("PROFILES", json.toString())
                                                edits.apply()
                                                load()
                                            }
                                            .setNegativeButton("Cancel") { dialog, _ ->
                                                dialog.cancel()
                                            }
                                        val dialogs = alert.create()
                                        dialogs.setTitle("Confirm")
                                        dialogs.show()
                                        dialogs?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                        dialogs?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                                        dialogs?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                                        dialogs?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                                    }
                                    if (which == 7) {
                                        val alert = AlertDialog.Builder(this@CustomActivity)
                                        alert
                                            .setMessage("Are you sure to delete this profile?")
                                            .setCancelable(false)
                                            .setPositiveButton("→ Delete") { _, _ ->
                                                try {
                                                    val json = JSONObject(preferences.getString("PROFILES", "").toString())
                                                    // Removes the entry by its key. Removing a key that
                                                    // is not present leaves the JSON unchanged, and the
                                                    // reload still runs.
                                                    json.remove(fields[0])
                                                    edits.putString("PROFILES", json.toString())
                                                    edits.apply()
                                                    load()
                                                } catch (e: Exception) {
                                                    Toast.makeText(this@CustomActivity.applicationContext, "Delete profile failed!", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                            .setNegativeButton("Cancel") { dialog, _ ->
                                                dialog.cancel()
                                            }
                                        val dialogs = alert.create()
                                        dialogs.setTitle("Confirm")
                                        dialogs.show()
                                        dialogs?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                                        dialogs?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                                        dialogs?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                                        dialogs?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                                    }
                                    // Runs after any branch that did not return early. Exceptions
                                    // from an action are caught and dropped, so a failed action
                                    // closes the list without any message.
                                    dialog.dismiss()
                                } catch (e: Exception) {
                                }
                            }
                            // The positive slot of the action list holds its Cancel button, which
                            // only closes the list.
                            builder.setPositiveButton("Cancel") { dialog, _ ->
                                dialog.cancel()
                            }
                            val dialog = builder.create()
                            dialog.show()
                            dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                            dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                            dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                        }
                    // The title uses fields[0], the same value the actions pass on as the profile
                    // key.
                    val dialog = alert.create()
                    dialog.setTitle("Profile " + fields[0])
                    dialog.show()
                    dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                    dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                    dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                    } catch (e: Exception) {
                    }
                }
            // The adapter is cleared before the new one is set, so the list view drops its old
            // rows before rebinding.
            listView.adapter = null
            listView.adapter = adapter
            // The ping step runs on the IO dispatcher, and the sort-and-show step is switched to
            // the main thread only after the ping step returns, because it touches the list view.
            GlobalScope.launch(Dispatchers.IO) {
                // coroutineScope does not finish until every child coroutine started inside it has
                // finished, so pings that invoke launches in this scope are done before the sort
                // step starts.
                with(LaunchPingTasks(raw, this@CustomActivity)) { coroutineScope { invoke() } }
                withContext(Dispatchers.Main) { SortAndShowProfiles(this@CustomActivity, listView)() }
            }
        } catch (e: Exception) {
            Toast.makeText(this@CustomActivity.applicationContext, "Failed to load profiles!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Inflates the toolbar menu and wires the search field to refilter the profiles list on every
     * keystroke.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.custom, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        // Lets the expanded search field use the full toolbar width instead of the default limit.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = HtmlCompat.fromHtml("<font color=#C0C0C0>Type search here...</font>", 0)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit action to SearchView's default handling. Filtering
            // already happens as the text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                try {
                    // The match ignores case on both sides. For example, the query "Fast" matches
                    // a row containing "fast". A null query becomes the text "null" through
                    // toString.
                    val filtered = profiles.filter {
                        it.lowercase().contains(newText.toString().lowercase())
                    }.toMutableList()
                    // A filtered copy is bound, so profiles itself keeps every entry and a wider
                    // query can bring rows back.
                    val adapter = ListAdapterCustom(this@CustomActivity, filtered)
                    val listView = findViewById<ListView>(R.id.listView)
                    listView.adapter = null
                    listView.adapter = adapter
                } catch (e: Exception) {
                    val alert = AlertDialog.Builder(this@CustomActivity)
                    alert
                        .setMessage("An unexpected error occurred, please try reload this panel!")
                        .setCancelable(false)
                        .setPositiveButton("Close") { dialog, _ ->
                            dialog.cancel()
                        }
                    val dialog = alert.create()
                    dialog.setTitle("Message")
                    dialog.show()
                    dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                    dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                    dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                }
                // Returning true tells SearchView that the text change was handled here.
                return true
            }
        })
        return true
    }

    /**
     * Each handled item returns true to consume the event. Unknown items go to the superclass,
     * which also handles the toolbar's home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_reload -> {
                // Reload re-reads storage, which throws away any search, sort or shuffle order
                // applied to the current view.
                load()
                return true
            }
            R.id.action_import_clipboard -> {
                val alert = AlertDialog.Builder(this@CustomActivity)
                alert
                    .setMessage("The configuration will be loaded from the clipboard, note that the content must be in JSON format. In addition, this feature also supports structured URLs like \"vmess://\" or \"vless://\" or \"ss://\" or \"trojan://\". Do you want to do it?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { _, _ ->
                        val clipboard = this@CustomActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Only the first clip item is read. An empty clipboard gives null, and
                        // toString turns it into the text "null", which importProfile then
                        // receives.
                        val content = clipboard.primaryClip?.getItemAt(0)?.text
                        importProfile(content.toString())
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                val dialog = alert.create()
                dialog.setTitle("Confirm")
                dialog.show()
                dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                return true
            }
            R.id.action_import_qrcode -> {
                // The scanner opens only after the camera permission is granted. A denial shows a
                // toast and opens nothing.
                val rxPermissions = RxPermissions(this)
                rxPermissions
                    .request(Manifest.permission.CAMERA)
                    .subscribe {
                        if (it) {
                            scanQRCodeForConfig.launch(Intent(this, ScannerActivity::class.java))
                        } else {
                            Toast.makeText(this@CustomActivity.applicationContext, "Unable to obtain the permissionn!", Toast.LENGTH_SHORT).show()
                        }
                    }
                return true
            }
            R.id.action_import_localfile -> {
                val alert = AlertDialog.Builder(this@CustomActivity)
                alert
                    .setMessage("The configuration will be loaded from the local file, note that the content must be in JSON format. In addition, this feature also supports structured URLs like \"vmess://\" or \"vless://\" or \"ss://\" or \"trojan://\". Do you want to do it?")
                    .setCancelable(false)
                    .setPositiveButton("→ Agree") { _, _ ->
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.setType("*/*")
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        try {
                            // Launching throws when no app can handle the picker intent, and the
                            // catch then asks the user to install a file manager.
                            chooseFileForConfig.launch(Intent.createChooser(intent, "Select a config file"))
                        } catch (e: Exception) {
                            Toast.makeText(this@CustomActivity.applicationContext, "Please install a File Manager!", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                val dialog = alert.create()
                dialog.setTitle("Confirm")
                dialog.show()
                dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                return true
            }
            R.id.action_sortaz -> {
                try {
                    // Sorts the shared list in place in ascending string order and binds it again.
                    // A later search filters this reordered list.
                    profiles.sort()
                    val adapter = ListAdapterCustom(this@CustomActivity, profiles)
                    val listView = findViewById<ListView>(R.id.listView)
                    listView.adapter = null
                    listView.adapter = adapter
                } catch (e: Exception) {
                }
                return true
            }
            R.id.action_sortza -> {
                try {
                    // Sorting and then reversing gives descending order, the same order that load
                    // applies to its rows.
                    profiles.sort()
                    profiles.reverse()
                    val adapter = ListAdapterCustom(this@CustomActivity, profiles)
                    val listView = findViewById<ListView>(R.id.listView)
                    listView.adapter = null
                    listView.adapter = adapter
                } catch (e: Exception) {
                }
                return true
            }
            R.id.action_shuffe -> {
                try {
                    // Shuffling is in place, so the random order also applies to later searches
                    // until the next load.
                    profiles.shuffle()
                    val adapter = ListAdapterCustom(this@CustomActivity, profiles)
                    val listView = findViewById<ListView>(R.id.listView)
                    listView.adapter = null
                    listView.adapter = adapter
                } catch (e: Exception) {
                }
                return true
            }
            R.id.action_latency -> {
                try {
                    // Binds the latency list instead of profiles. Search still filters profiles,
                    // so typing switches the view back to profile rows.
                    latency.sort()
                    val adapter = ListAdapterCustom(this@CustomActivity, latency)
                    val listView = findViewById<ListView>(R.id.listView)
                    listView.adapter = null
                    listView.adapter = adapter
                } catch (e: Exception) {
                }
                return true
            }
            // Wiping needs two confirmations. In both dialogs the positive slot holds Cancel and
            // the neutral slot holds the destructive action.
            R.id.action_clear -> {
                val alert = AlertDialog.Builder(this@CustomActivity)
                alert
                    .setMessage("Do you want to clear all profiles?")
                    .setCancelable(false)
                    .setPositiveButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
                    .setNeutralButton("Clear profiles") { _, _ ->
                        val builder = AlertDialog.Builder(this@CustomActivity)
                        builder
                            .setMessage("Are you sure?")
                            .setCancelable(false)
                            .setPositiveButton("Cancel") { dialog, _ ->
                                dialog.cancel()
                            }
                            .setNeutralButton("Wipe now") { _, _ ->
                                val preferences = PreferenceManager.getDefaultSharedPreferences(this@CustomActivity.applicationContext)
                                val edits = preferences.edit()
                                // Writes an empty JSON object, not removing the key, so the next
                                // load parses it and shows "Profiles (0)" instead of the failure
                                // toast.
                                edits.putString("PROFILES", "{}")
                                edits.apply()
                                load()
                            }
                        val dialog = builder.create()
                        dialog.setTitle("Confirm")
                        dialog.show()
                        dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                    }
                val dialog = alert.create()
                dialog.setTitle("Warning")
                dialog.show()
                dialog?.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorAccent))
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster5))
                dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(ContextCompat.getColor(this@CustomActivity, R.color.colorMaster15))
                return true
            }
            // The four create actions differ only in the protocol name stored in EDITPROTOCOL. The
            // GUI editor reads it together with EDITID.
            R.id.action_create_vmess -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val edits = preferences.edit()
                edits.putString("EDITID", "")
                edits.putString("EDITPROTOCOL", "VMess")
                edits.apply()
                startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                return true
            }
            R.id.action_create_vless -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val edits = preferences.edit()
                edits.putString("EDITID", "")
                edits.putString("EDITPROTOCOL", "VLess")
                edits.apply()
                startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                return true
            }
            R.id.action_create_shadowsocks -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val edits = preferences.edit()
                edits.putString("EDITID", "")
                edits.putString("EDITPROTOCOL", "Shadowsocks")
                edits.apply()
                startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                return true
            }
            R.id.action_create_socks -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val edits = preferences.edit()
                edits.putString("EDITID", "")
                edits.putString("EDITPROTOCOL", "SOCKS")
                edits.apply()
                startActivity(Intent(this@CustomActivity, EditGuiActivity::class.java))
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Turns pasted, scanned or file text into a stored profile. Share links are recognised by
     * scheme in a fixed order (vmess first, then vless or trojan, then a third format, then JSON),
     * and each branch returns when it is done. Link branches fill the template's first outbound,
     * while JSON input must already be a full config. Every failure becomes a toast, with the
     * exception text where one exists.
     */
    fun importProfile(input: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val edits = preferences.edit()
        try {
            // This check runs before the vless and trojan check, so input containing several
            // schemes is treated as VMess.
            if (input.contains("vmess://")) {
                try {
                    // The template is decrypted from the VPNCUSTOM preference and parsed. The
                    // link's values then overwrite fields of outbounds[0], so the template must
                    // already contain settings.vnext[0].users[0] and streamSettings, or the
                    // getters throw.
                    val json = JSONObject(Utils.decrypt(preferences.getString("VPNCUSTOM", "").toString(), ""))
                    val raw = input.replace("vmess://", "")
                    // After the scheme prefix is removed, the rest is decoded by Utils.decode into
                    // JSON text holding the link's fields.
                    val params = Utils.decode(raw)
                    val config = JSONObject(params)
                    // getString throws for a missing key, and each catch turns that into a blank
                    // value, so an absent field just leaves the template value in place.
                    var add = try { config.getString("add") } catch (e: Exception) { "" }
                    val aid = try { config.getString("") } catch (e: Exception) { "" }
                    val host = try { config.getString("host") } catch (e: Exception) { "" }
                    val id = try { config.getString("") } catch (e: Exception) { "" }
                    val net = try { config.getString("net") } catch (e: Exception) { "" }
                    val path = try { config.getString("path") } catch (e: Exception) { "" }
                    val port = try { config.getString("port") } catch (e: Exception) { "" }
                    val scy = try { config.getString("") } catch (e: Exception) { "" }
                    val sni = try { config.getString("") } catch (e: Exception) { "" }
                    val tls = try { config.getString("tls") } catch (e: Exception) { "" }
                    val type = try { config.getString("type") } catch (e: Exception) { "" }
                    // Removing servers leaves vnext as the only server list, which is the shape a
                    // vmess outbound uses.
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").remove("servers")
                    json.getJSONArray("outbounds").getJSONObject(0).put("protocol", "vmess")
                    // When there is no address, the host value is used instead. If both are
                    // missing, the template's address is kept.
                    if (add == "") {
                        add = host
                    }
                    if (add != "") {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("address", add)
                    }
                    if (port != "") {
                        // toInt throws for a non-numeric port such as "80a". The branch catch then
                        // shows the exception text and nothing is saved.
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("port", port.toInt())
                    }
                    if (aid != "") {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("alterId", aid.toInt())
                    }
                    if (id != "") {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("", id)
                    }
                    if (scy != "") {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("security", scy)
                    }
                    if (net != "") {
                        // The network name decides which transport settings block is added below.
                        // Each block is built from a fresh object, so template values for that
                        // block are replaced.
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("network", net)
                        if (net == "tcp") {
                            // A fresh tcpSettings with header type none. Removing request from a
                            // header that was just created has nothing to remove; the try only
                            // guards the call.
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("tcpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").put("header", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("type", "none")
                            try {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").remove("request")
                            } catch (e: Exception) {
                            }
                            // HTTP header disguise: the request template from Utils.getHttpRequest
                            // must contain a headers.Host array and a path array, because host and
                            // path are appended to them, not assigned.
                            if (type == "http") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("type", type)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("request", JSONObject(Utils.getHttpRequest()))
                                if (host != "") {
                                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request").getJSONObject("headers").getJSONArray("Host").put(host)
                                }
                                if (path != "") {
                                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request").getJSONArray("path").put(path)
                                }
                            }
                        }
                        // When this block runs, it writes a kcpSettings object with congestion
                        // off, downlink capacity 100, uplink capacity 10 and read and write
                        // buffers of 1. The link's type replaces the header type none, and path is
                        // used as the seed.
                        if (net == "" || net == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("kcpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("congestion", false)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("downlinkCapacity", 100)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("headers", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").getJSONObject("headers").put("type", "none")
                            if (type != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").getJSONObject("headers").put("type", type)
                            }
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("", 1350)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("readBufferSize", 1)
                            if (path != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("seed", path)
                            }
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("", 10)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("uplinkCapacity", 10)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("writeBufferSize", 1)
                        }
                        // When this block runs, it writes a wsSettings object whose Host header
                        // and path come directly from the link, including blank values.
                        if (net == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("wsSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").put("headers", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").getJSONObject("headers").put("Host", host)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").put("path", path)
                        }
                        // When this block runs, it writes httpSettings with the host wrapped in a
                        // one-element array and the path as given.
                        if (net == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("httpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("httpSettings").put("host", JSONArray().put(host))
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("httpSettings").put("path", path)
                        }
                        // For quic, the link's path is stored as the key and its host as the
                        // security, so these two link fields have a different meaning for this
                        // transport.
                        if (net == "quic") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("quicSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("headers", JSONObject())
                            if (type != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").getJSONObject("headers").put("type", type)
                            }
                            if (path != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("key", path)
                            }
                            if (host != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("security", host)
                            }
                        }
                        // When this block runs, grpcSettings starts with multimode off and takes
                        // serviceName from path. The literal comparison never matches "multi", so
                        // multimode stays off here.
                        if (net == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("grpcSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("multimode", false)
                            if ("" == "multi") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("multimode", true)
                            }
                            if (path != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("serviceName", path)
                            }
                        }
                        // The security name is copied as given. tlsSettings and xtlsSettings are
                        // written only for the names checked below, with certificate checks on and
                        // the serverName taken from sni.
                        if (tls != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("security", tls)
                            if (tls == "tls") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("tlsSettings", JSONObject())
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("allowInsecure", false)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("serverName", sni)
                            }
                            if (tls == "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("xtlsSettings", JSONObject())
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("xtlsSettings").put("allowInsecure", false)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("xtlsSettings").put("serverName", sni)
                            }
                        }
                    }
                    // Saved with indentation and type "auto". The address and port given here
                    // become the entry's domain field, and load then shows the new row.
                    saveProfile(json.toString(4), "auto", add, port)
                    load()
                } catch (e: Exception) {
                    try {
                        Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
            // VLESS and Trojan links share the user@host:port?query layout, so one parser serves
            // both, and the protocol-specific parts follow further down.
            if (input.contains("vless://") || input.contains("trojan://")) {
                try {
                    val json = JSONObject(Utils.decrypt(preferences.getString("VPNCUSTOM", "").toString(), ""))
                    val raw = input.replace("vless://", "").replace("trojan://", "")
                    // The splits cut the password (the user part), then the address and the port
                    // out of the text left after the scheme is removed. An input with too few
                    // pieces throws an index error, which the branch catch reports.
                    val password = raw.split(*charArrayOf())[0]
                    var address = raw.split(*charArrayOf())[1].split(*charArrayOf())[0].split(*charArrayOf())[0]
                    var port = raw.split(*charArrayOf())[1].split(*charArrayOf())[0].split(*charArrayOf())[1]
                    var tag1 = input.split(*charArrayOf())[0]
                    // Without a query string, a "?" is added so Uri parsing works the same way,
                    // and the port is trimmed once more because no query text came after it.
                    if (!tag1.contains("?")) {
                        tag1 = tag1 + "?"
                        port = port.split(*charArrayOf())[0]
                    }
                    val config = Uri.parse(tag1)
                    // getQueryParameter returns null for an absent key, and toString turns that
                    // into the text "null". Each such line maps it back to a blank value, for
                    // example a link without flow ends with flow blank.
                    var encryption = config.getQueryParameter("encryption").toString()
                    if (encryption == "null") { encryption = "" }
                    var flow = config.getQueryParameter("flow").toString()
                    if (flow == "null") { flow = "" }
                    var headerType = config.getQueryParameter("headerType").toString()
                    if (headerType == "null") { headerType = "" }
                    var host = config.getQueryParameter("host").toString()
                    if (host == "null") { host = "" }
                    var mode = config.getQueryParameter("mode").toString()
                    if (mode == "null") { mode = "" }
                    var path = config.getQueryParameter("path").toString()
                    if (path == "null") { path = "" }
                    var security = config.getQueryParameter("security").toString()
                    if (security == "null") { security = "" }
                    var seed = config.getQueryParameter("seed").toString()
                    if (seed == "null") { seed = "" }
                    var serviceName = config.getQueryParameter("serviceName").toString()
                    if (serviceName == "null") { serviceName = "" }
                    var sni = config.getQueryParameter("").toString()
                    if (sni == "null") { sni = "" }
                    var type = config.getQueryParameter("type").toString()
                    if (type == "null") { type = "" }
                    // The template's servers list is removed and vnext[0] is filled, the same as
                    // in the VMess branch. The password is stored on the first user.
                    if (input.contains("vless://")) {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").remove("servers")
                        json.getJSONArray("outbounds").getJSONObject(0).put("protocol", "vless")
                        // When there is no address, the host parameter is used instead, and an
                        // address that is still missing keeps the template value.
                        if (address == "") {
                            address = host
                        }
                        if (address != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("address", address)
                        }
                        if (port != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).put("port", port.toInt())
                        }
                        if (encryption != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("encryption", encryption)
                        }
                        if (flow != "" && security == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("flow", flow)
                        }
                        if (password != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).put("", password)
                        }
                    }
                    // Trojan removes vnext instead and fills servers[0]. Its port is converted
                    // without a blank check, so a missing port throws and the import fails.
                    if (input.contains("trojan://")) {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").remove("vnext")
                        json.getJSONArray("outbounds").getJSONObject(0).put("protocol", "trojan")
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("address", address)
                        if (flow != "" && security == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("flow", flow)
                        }
                        // A fixed method value is written into servers[0] next to the password.
                        // The link itself provides no method.
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("method", "chacha20-poly1305")
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("password", password)
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("port", port.toInt())
                    }
                    // With a type parameter, the transport blocks are built as in the VMess
                    // branch, but headerType, seed, serviceName and mode come from their own query
                    // parameters instead of reusing type and path.
                    if (type != "") {
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("network", type)
                        if (type == "tcp") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("tcpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").put("header", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("type", "none")
                            try {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").remove("request")
                            } catch (e: Exception) {
                            }
                            if (headerType == "http") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("type", headerType)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").put("request", JSONObject(Utils.getHttpRequest()))
                                if (host != "") {
                                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request").getJSONObject("headers").getJSONArray("Host").put(host)
                                }
                                if (path != "") {
                                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request").getJSONArray("path").put(path)
                                }
                            }
                        }
                        if (type == "" || type == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("kcpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("congestion", false)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("downlinkCapacity", 100)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("headers", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").getJSONObject("headers").put("type", "none")
                            if (headerType != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").getJSONObject("headers").put("type", headerType)
                            }
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("", 1350)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("readBufferSize", 1)
                            if (seed != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("seed", seed)
                            }
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("", 10)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("uplinkCapacity", 10)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("kcpSettings").put("writeBufferSize", 1)
                        }
                        if (type == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("wsSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").put("headers", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").getJSONObject("headers").put("Host", host)
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("wsSettings").put("path", path)
                        }
                        if (type == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("httpSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("httpSettings").put("host", JSONArray().put(host))
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("httpSettings").put("path", path)
                        }
                        if (type == "quic") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("quicSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("headers", JSONObject())
                            if (headerType != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").getJSONObject("headers").put("type", headerType)
                            }
                            if (path != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("key", path)
                            }
                            if (host != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("quicSettings").put("security", host)
                            }
                        }
                        if (type == "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("grpcSettings", JSONObject())
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("multimode", false)
                            // A mode parameter of "multi" is the only thing that turns grpc
                            // multimode on.
                            if (mode == "multi") { 
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("multimode", true)
                            }
                            if (serviceName != "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").put("serviceName", serviceName)
                            }
                        }
                        if (security != "") {
                            json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("security", security)
                            if (security == "tls") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("tlsSettings", JSONObject())
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("allowInsecure", false)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("serverName", sni)
                            }
                            if (security == "") {
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("xtlsSettings", JSONObject())
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("xtlsSettings").put("allowInsecure", false)
                                json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("xtlsSettings").put("serverName", sni)
                            }
                        }
                    } else {
                        // Without a type, the stream defaults to tcp with TLS, taking the server
                        // name from the sni value.
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("network", "tcp")
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("security", "tls")
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").put("tlsSettings", JSONObject())
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("allowInsecure", false)
                        json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("tlsSettings").put("serverName", sni)
                    }
                    // The port is still the text from the link; saveProfile stores it only in the
                    // domain field.
                    saveProfile(json.toString(4), "auto", address, port)
                    load()
                } catch (e: Exception) {
                    try {
                        Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
            // Builds a Shadowsocks outbound. The credentials part may be encoded while the host
            // and any remark stay plain, so only the part before "@" or "#" is decoded, and the
            // rest is attached again with the same separator.
            if (input.contains("")) {
                try {
                    val json = JSONObject(Utils.decrypt(preferences.getString("VPNCUSTOM", "").toString(), ""))
                    val raw = input.replace("", "")
                    var params = ""
                    if (raw.contains("@")) {
                        val clean = raw.split(*charArrayOf())[0]
                        params = Utils.decode(clean) + "@" + raw.split(*charArrayOf())[1]
                    } else if (raw.contains("#")) {
                        val clean = raw.split(*charArrayOf())[0]
                        params = Utils.decode(clean) + "#" + raw.split(*charArrayOf())[1]
                    } else {
                        params = Utils.decode(raw)
                    }
                    // The method and password come from the first part, and the server from the
                    // second part, which is then split into hostname and port. Missing parts throw
                    // index errors that the branch catch reports.
                    val encryption = params.split(*charArrayOf())[0].split(*charArrayOf())[0]
                    val password = params.split(*charArrayOf())[0].split(*charArrayOf())[1]
                    val server = params.split(*charArrayOf())[1].split(*charArrayOf())[0]
                    val hostname = server.split(*charArrayOf())[0]
                    val port = server.split(*charArrayOf())[1]
                    // The outbound is reduced to a plain servers entry: streamSettings and vnext
                    // are removed, so the saved config has no transport block.
                    json.getJSONArray("outbounds").getJSONObject(0).remove("streamSettings")
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").remove("vnext")
                    json.getJSONArray("outbounds").getJSONObject(0).put("protocol", "shadowsocks")
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("address", hostname)
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("method", encryption)
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("password", password)
                    json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).put("port", port.toInt())
                    // Unlike the other links, this branch's port must convert with toInt before
                    // saving, so a non-numeric port fails before anything is stored.
                    saveProfile(json.toString(4), "auto", hostname, port)
                    load()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
                return
            }
            // Lazy, so JSONObject(input) runs only after the validity check below has passed, and
            // invalid text never reaches the constructor.
            val json by lazy { JSONObject(input).toString(4) }
            val protocol: String
            if (Utils.isValidJson(input)) {
                // A text check on the indented output. JSONObject writes each key with a colon
                // directly after it, so these substrings appear whenever those keys exist anywhere
                // in the config.
                if (json.contains("\"outbounds\":") && json.contains("\"address\":") && json.contains("\"port\":")) {
                    // Only the first outbound's protocol is read. Its text decides where the
                    // address and port are looked up.
                    protocol = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getString("protocol")
                    if (protocol.contains("vmess") || protocol.contains("vless") || protocol.contains("trojan")) {
                        var address = ""
                        var port = ""
                        // For vmess and vless the address and port come from vnext[0], and for
                        // trojan from servers[0]. get(...).toString turns a numeric port such as
                        // 443 into "443".
                        if (protocol.contains("vmess") || protocol.contains("vless")) {
                            address = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).get("address").toString()
                            port = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).get("port").toString()
                        }
                        if (protocol.contains("trojan")) {
                            address = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).get("address").toString()
                            port = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).get("port").toString()
                        }
                        // These protocols are saved in compact form, while shadowsocks and socks
                        // below are saved indented.
                        saveProfile(JSONObject(json).toString(), "auto", address, port)
                        load()
                        return
                    }
                    // A contains check, so "shadowsocks" also matches on "socks". Both read
                    // servers[0].
                    if (protocol.contains("shadowsocks") || protocol.contains("socks")) {
                        var address = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).get("address").toString()
                        var port = JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).get("port").toString()
                        saveProfile(JSONObject(json).toString(4), "auto", address, port)
                        load()
                        return
                    }
                }
                // Reached when the JSON is valid but lacks the expected keys or names a protocol
                // not handled above.
                Toast.makeText(applicationContext, "Invalid V2Ray config!", Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(applicationContext, "Invalid JSON content!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Exceptions from the JSON path, including JSONException from saveProfile, end up here
            // and are shown as their text.
            Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds one entry to the PROFILES object and writes it back with apply. It does not reload the
     * list, so each caller follows it with load. If the stored PROFILES text does not parse, the
     * JSONException goes to the caller.
     */
    @Throws(JSONException::class)
    fun saveProfile(content: String, type: String, host: String, port: String) {
        // A blank argument aborts with a failure toast, so an import that could not find a host or
        // port is not stored.
        if (content == "" || type == "" || host == "" || port == "") {
            Toast.makeText(this@CustomActivity.applicationContext, "Create profile failed!", Toast.LENGTH_SHORT).show()
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val edits = preferences.edit()
        // The current time in milliseconds is the new entry's key. A second save within the same
        // millisecond reuses the key, and put replaces the earlier entry.
        val time = System.currentTimeMillis()
        val jsons = JSONObject(preferences.getString("PROFILES", "").toString())
        jsons.put(time.toString(), JSONObject())
        jsons.getJSONObject(time.toString()).put("", time)
        // The default remark is the key followed by the local time in brackets. For a key k, the
        // remark is k, a space, and then the formatted time in brackets.
        jsons.getJSONObject(time.toString()).put("remark", time.toString() + " (" + SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(Date()).toString() + ")")
        // Stored through Utils.encode. The QR, copy and editor paths decode it again with
        // Utils.decode before parsing.
        jsons.getJSONObject(time.toString()).put("content", Utils.encode(content))
        jsons.getJSONObject(time.toString()).put("type", type)
        // Host and port joined with a colon, for example host h and port 443 give "h:443". The
        // geolocation action uses only the part before the port.
        jsons.getJSONObject(time.toString()).put("domain", "$host:" + port)
        // The remaining fields start blank. They are written even while blank because load uses
        // getString, which throws on a missing key.
        jsons.getJSONObject(time.toString()).put("", "")
        jsons.getJSONObject(time.toString()).put("isocode", "")
        jsons.getJSONObject(time.toString()).put("ipaddr", "")
        jsons.getJSONObject(time.toString()).put("tcpport", "")
        jsons.getJSONObject(time.toString()).put("protocol", "")
        jsons.getJSONObject(time.toString()).put("transport", "")
        // apply writes asynchronously. The load that callers run next reads the updated in-memory
        // preferences, so the new row appears straight away.
        edits.putString("PROFILES", jsons.toString())
        edits.apply()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }

    /**
     * Back does not finish this activity. It brings the dashboard forward instead, so this screen
     * stays in the task underneath.
     */
    override fun onBackPressed() {
        val intent = Intent(this@CustomActivity, DashboardActivity::class.java)
        // REORDER_TO_FRONT moves an existing dashboard instance to the front instead of creating a
        // new one.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Replaces the transition animation with a fade each time the screen comes back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // A flag value of 1 means the list must be rebuilt, for example after a return from an
        // editor. It is reset before load runs, so the reload happens only once.
        if (edited == 1) {
            edited = 0
            load()
        }
    }

}
