/*
 * Shows the Play Store in a WebView so the user can find an app, then turns the page URL into a
 * package name and saves it. The WebView client keeps every navigation inside the view. The Search
 * button reads the current URL, takes the "id" query value as the package name and, after the user
 * confirms, prepends it to the "MANUALPACKAGES" string in the default shared preferences. Up steps
 * back through web history first, and Back always asks before closing.
 */
package com.sydetia.v2rayex

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

class SearchActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_search)
        val toolbar: Toolbar = findViewById(R.id.toolbarSearch)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        val ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.setTitle("Application Search")
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
        val webView: WebView = findViewById(R.id.webView)
        // Returning true tells the WebView that the client has handled each link itself, so links
        // are loaded here and are not handed to other apps.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Keep intent:// links inside the web view by loading them over https
                view.loadUrl(if(url.contains("intent://")) url.replace("intent://","https://") else url)
                return true
            }
        }
        // Both settings are applied before the first loadUrl, so the store page is loaded with
        // scripts and DOM storage already enabled.
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("https://play.google.com/store/apps/")
        val buttonSearch: Button = findViewById(R.id.buttonSearch)
        buttonSearch.setOnClickListener {
            // Before any page loads, webView.url is null; toString() then gives "null", which
            // lacks "?id=" and leads to the message branch.
            val url = webView.url.toString()
            if (!url.contains("?id=")){
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("The app id could not be found! " + "You need to search for the application first" + ", then select it in the website for the browser to get the link of the application." + "").setCancelable(false).setPositiveButton("Close") { dialog, id -> dialog.cancel() }
                val alert: AlertDialog = alertDialogBuilder.create()
                alert.setTitle("Message")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
            }else{
                val packageName = url.split("?id=")[1].split("&")[0]
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("Would you like to add:" + "\n\n" + packageName).setCancelable(false).setPositiveButton("→ Add") { dialog, id ->
                    if (packageName.contains("sydetia")){
                        Toast.makeText(applicationContext, "Cannot add this app!", Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor = sharedPrefs.edit()
                    // The stored list starts as "". After adding "com.example.app" it is
                    // "com.example.app↓", and after adding "org.other" it is
                    // "org.other↓com.example.app↓": newest first, with a trailing separator.
                    // Duplicates are not checked, so adding a package twice stores it twice.
                    val valueInPrefs = sharedPrefs.getString("MANUALPACKAGES","").toString()
                    // Packages are stored as one string separated by '\u2193'
                    editor.putString("MANUALPACKAGES",packageName + '\u2193' + valueInPrefs)
                    // apply() saves the change in memory at once and writes it to disk in the
                    // background.
                    editor.apply()
                    Toast.makeText(applicationContext, "Added $packageName", Toast.LENGTH_SHORT).show()
                }.setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                val alert: AlertDialog = alertDialogBuilder.create()
                alert.setTitle("Confirm")
                alert.show()
                alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
            }
        }
    }
    /**
     * Up moves back through the WebView's history and asks to leave only when no earlier page is
     * left.
     */
    override fun onSupportNavigateUp(): Boolean {
        val webView: WebView = findViewById(R.id.webView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onBackPressed()
        }
        return true
    }
    /**
     * Back does not move through web history: it always asks, "→ Agree" finishes the activity, and
     * "Cancel" only dismisses the dialog.
     */
    override fun onBackPressed() {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage("Do you want to stop searching?" + "").setCancelable(false).setPositiveButton("→ Agree") { dialog, id -> finish() }.setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
        val alert: AlertDialog = alertDialogBuilder.create()
        alert.setTitle("Confirm")
        alert.show()
        alert.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
    }
    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
