/*
 * Robolectric tests drive ScannerActivity through its four exits: a camera decode, a photo picked
 * from storage with or without a QR code, and the back key. pick() grants storage access, chooses
 * the photo menu item and checks that a chooser was launched. It then writes the bitmap to a PNG
 * file and hands that file back as the chooser's result, and finally runs the main looper so the
 * decoding work finishes. Results are read from the result intent's "SCAN_RESULT" extra.
 */
package com.sydetia.v2rayex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own created, started
     * and resumed activity.
     */
    private val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()

    /**
     * Gives null when the activity set no result intent extra under this key.
     */
    private fun resultText() = shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT")

    /** Picks [bitmap], saved as a PNG file, through the image picker. */
    private fun pick(bitmap: Bitmap) {
        // Granted up front so the permission is already held when the menu item is chosen.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.select_photo))
        // Robolectric only records the started intent and launches nothing, so the test must
        // replay the result itself.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val file = File.createTempFile("pick", ".png", ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir)
        // PNG is lossless, so the quality argument is ignored and the code's pixels reach the
        // decoder unchanged.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK with the file's URI to the activity's result handler, matched to the
        // chooser request.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Runs whatever the result handler posted to the main looper before the assertions read
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cameraResultIsReturned() {
        // Calls the camera callback directly, with a result that carries no raw bytes or result
        // points.
        activity.handleResult(Result("vmess://abc", null, null, BarcodeFormat.QR_CODE))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("vmess://abc", resultText())
    }

    @Test
    fun pickedImageWithACodeIsDecoded() {
        pick(Utils.createQRCode("vmess://from-a-photo", 300))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("vmess://from-a-photo", resultText())
    }

    @Test
    fun pickedImageWithoutACodeKeepsTheScanner() {
        // A 100 by 100 bitmap of only white pixels holds no code to find.
        pick(Bitmap.createBitmap(IntArray(100 * 100) { Color.WHITE }, 100, 100, Bitmap.Config.ARGB_8888))
        // The toast expected here reads the literal word null, not an empty text.
        assertEquals("null", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backCancels() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
