/*
 * Shows a list of DNS providers read from the "VPNDNS" preference, pings each one in the
 * background and lets the user pick a pair to save. Providers are split on "•", and each entry is
 * itself comma separated. A first adapter shows the raw entries while the pings run on IO
 * coroutines into a shared synchronized list. Once all pings finish, the sorted results replace
 * the adapter and the ping flag unlocks selection. Confirming a row stores its two addresses in
 * preferences and returns to DashboardActivity.
 */
package com.sydetia.v2rayex

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DnsListActivity :AppCompatActivity() {

    /**
     * Stays 0 until the background pass reaches its result step. It is set as the first statement
     * of the try, so the fallback path also leaves it at 1.
     */
    var ping = 0
    /**
     * Synchronized because every per-provider async adds to it concurrently from IO threads.
     */
    var itemList: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dns)
        val editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
        val activity: DnsListActivity = this
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        setSupportActionBar(findViewById(R.id.toolbarDns))
        findViewById<Toolbar>(R.id.toolbarDns).setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.title = "DNS Providers"
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }

        // With the key unset, the default "" splits into one empty entry, which the ping loop
        // skips.
        val providers = mPrefs.getString("VPNDNS", "").toString().split("•")
        val listAdapter = ListAdapterL1(this, providers)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = listAdapter

        GlobalScope.launch(Dispatchers.IO) {
            // The inner async blocks are children of this job, so join below waits for every ping
            // to end.
            val job = async {
                providers.forEach {
                    async {
                        try {
                            if (it != "") {
                                val parts = it.replace("\r", "").replace("\n", "").split(",")
                                // An entry with fewer than two comma fields throws here, and the
                                // empty catch drops it from the results.
                                val latency = Utils.pingIPAddress(parts[1], parts[0].takeLast(3))
                                // Each row becomes "<latency> ms,<entry>", so "42 ms,X,A,B" later
                                // splits into row[2] = A (the pinged address) and row[3] = B.
                                itemList.add("$latency ms," + it.replace("\r", "").replace("\n", ""))
                            }
                        } catch (e: Exception) {
                        }
                    }

                }
            }
            job.join()
            job.cancel()

            try {
                ping = 1
                // Compares the whole row text as strings, with the latency prefix first.
                Collections.sort(itemList)
                val listAdapter = ListAdapterL2(activity, itemList)
                // Adapters are views' state, so the swap must run on the main thread.
                withContext(Dispatchers.Main) {
                    listView.adapter = null
                    listView.adapter = listAdapter
                }
            } catch (e: Exception) {
                // Every provider, empty ones included, gets a fixed "999 ms" prefix. Any rows
                // already pinged remain in the list alongside them before the shuffle.
                providers.forEach {
                    itemList.add("999 ms," + it.replace("\r", "").replace("\n", ""))
                }
                Collections.shuffle(itemList)
                val listAdapter = ListAdapterL2(activity, itemList)
                withContext(Dispatchers.Main) {
                listView.adapter = null
                listView.adapter = listAdapter
                Toast.makeText(getApplicationContext(),
                    "Network connection is not stable!",
                    Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

        }

        listView.setOnItemClickListener { parent, _ ,position ,_ ->
            val row = parent.getItemAtPosition(position).toString().replace("\r", "").replace("\n", "").split(",")
            // Selection is only allowed once the ping results are in
            if (ping != 1) {return@setOnItemClickListener}
            // Needs at least four comma fields in the row, counting the latency prefix. A shorter
            // row throws inside the click handler.
            val dns1 = row[2]; val dns2 = row[3]

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(
                    "Do you want choose 2 DNS:" +
                    "\n\n" +
                    "→${dns1}" +
                    "\n" +
                    "→${dns2}").setCancelable(false)
                .setPositiveButton("→ Agree") { _, _ ->
                    setupdns1 = dns1
                    setupdns2 = dns2
                    // apply() persists the pair asynchronously with the editor made in onCreate,
                    // so the next screen can read them.
                    editor.putString("SETUPDNS1", dns1)
                    editor.putString("SETUPDNS2", dns2)
                    editor.apply()
                    val intent = Intent(activity, DashboardActivity::class.java)
                    // Reuses an existing DashboardActivity instance by moving it to the front, and
                    // finish() then drops this screen from the stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    activity.startActivity(intent)
                    activity.finish()

                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.cancel()

                }
            val alert = builder.create()
            alert.setTitle("Confirm")
            alert.show()
            val background = alert.getWindow()
            if (background != null) {
                background.setBackgroundDrawableResource(R.drawable.custom_dialog)
            }
            // AlertDialog creates its buttons only during show(), so these lookups must follow it.
            val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
            val negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorMaster5))
            val neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.setTextColor(ContextCompat.getColor(activity, R.color.colorMaster15))
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finishes directly instead of calling super, and up navigation also routes here.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Applies the fade animation each time the screen resumes, not only on first launch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

}
