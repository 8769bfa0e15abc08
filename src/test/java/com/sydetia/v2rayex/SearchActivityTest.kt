/*
 * Robolectric tests cover SearchActivity, a web view on the Play Store whose button offers to add
 * the shown app's package id to the MANUALPACKAGES preference. press() loads a URL, clicks the
 * search button, runs the main looper and returns the dialog that appeared. The AlertDialog.press
 * extension clicks one of its buttons and runs the looper again. Stored package lists are ids that
 * each end with ↓, and a new id goes in front. Robolectric gives every test a fresh application,
 * so preferences written in one test are gone in the next.
 */
package com.sydetia.v2rayex

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /**
     * This is the same default store the activity reads and writes, so the tests can seed it and
     * inspect it.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
    private val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)

    /** Opens [url] in the web view, presses the button and returns the dialog it shows. */
    private fun press(url: String): AlertDialog {
        // Robolectric's web view fetches nothing; it records the URL and then reports it as the
        // page currently shown.
        webView.loadUrl(url)
        activity.findViewById<Button>(R.id.buttonSearch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast throws if no dialog was shown or if the latest dialog is not an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * android.R.id.message is the platform dialog's message view; the !! fails when the dialog has
     * no message.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addingAnAppPrependsItsPackage() {
        // On creation the activity opens the Play Store apps page.
        assertEquals("https://play.google.com/store/apps/", shadowOf(webView).lastLoadedUrl)
        // commit writes synchronously, so the seeded list with one package, c.d, is in place
        // before the button is pressed.
        prefs.edit().putString("MANUALPACKAGES", "c.d↓").commit()
        // The id parameter gives e.f, and the trailing hl=en is not part of it.
        val dialog = press("https://play.google.com/store/apps/details?id=e.f&hl=en")
        assertEquals("Would you like to add:\n\ne.f", dialog.message())
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // Prepending e.f↓ to the stored c.d↓ gives e.f↓c.d↓.
        assertEquals("e.f↓c.d↓", prefs.getString("MANUALPACKAGES", ""))
        assertEquals("Added e.f", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun intentLinkIsLoadedOverHttpsInstead() {
        val url = "intent://play.google.com/store/apps/details?id=e.f"
        // True means the client handled the link itself: the intent scheme is swapped for https
        // and the rest of the URL is kept.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        assertEquals("https://play.google.com/store/apps/details?id=e.f", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageWithoutAnIdGivesTheHint() {
        // A search page has no id parameter, so the dialog shows the hint instead of an offer.
        assertTrue(press("https://play.google.com/store/search?q=x").message().startsWith("The app id could not be found!"))
    }

    @Test
    fun ownAppIsRefused() {
        // This id equals the app's own package, so it is refused even after confirming, and the
        // preference is never created.
        press("https://play.google.com/store/apps/details?id=com.sydetia.v2rayex")
            .press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Cannot add this app!", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("MANUALPACKAGES"))
    }

    @Test
    fun backAsksBeforeLeaving() {
        // Back only opens a confirmation dialog; the activity keeps running until the positive
        // button is pressed.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to stop searching?", dialog.message())
        assertFalse(activity.isFinishing)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
