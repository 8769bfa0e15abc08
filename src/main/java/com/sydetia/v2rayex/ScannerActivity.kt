/*
 * Lets the user read a QR code with the camera or from a chosen image, and returns the decoded
 * text to the caller as the "SCAN_RESULT" extra with RESULT_OK. The scanner view is built in
 * onCreate and limited to QR codes. It is tied to the foreground: onResume registers this activity
 * as its result handler and starts the camera, and onPause stops it. The image path asks for
 * storage permission, opens a chooser, then decodes the picked bitmap with QRCodeDecoder. Both
 * paths end in finished(), which sets the result and closes the screen.
 */
package com.sydetia.v2rayex

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.tbruyelle.rxpermissions3.RxPermissions
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * Set in onCreate and used with !! in onResume and onPause, which the lifecycle always calls
     * after onCreate.
     */
    private var mScannerView: ZXingScannerView? = null
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = ZXingScannerView(this)
        mScannerView!!.setAutoFocus(true)
        // Only QR_CODE is passed, so the scanner reports no other barcode types.
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)
        mScannerView!!.setFormats(formats)
        setContentView(mScannerView)
        val ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.setTitle("QR code scanner")
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
    }
    /**
     * The scanner view calls this only after onResume has registered this activity as its handler.
     */
    override fun handleResult(rawResult: Result) {
        finished(rawResult.text)
    }
    /**
     * Both the camera and image paths exit here, and finish() closes the screen so only one result
     * is delivered.
     */
    private fun finished(text: String) {
        val data = Intent()
        data.putExtra("SCAN_RESULT", text)
        setResult(RESULT_OK, data)
        finish()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scanner, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.select_photo -> {
                val rxPermissions = RxPermissions(this)
                // The permission request is asynchronous, so the chooser opens only from the
                // subscribe callback once permission is granted.
                rxPermissions
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                        if (granted) {
                            try {
                                showFileChooser()
                            } catch (_: Exception) {
                            }
                        } else {
                            Toast.makeText(applicationContext, "Unable to obtain the permissionn!", Toast.LENGTH_SHORT).show()
                        }
                    }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Registered as a property initializer so that it exists before the activity starts. A
     * cancelled chooser, or a result with no URI, is ignored with no message.
     */
    private val chooseFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val fileUri = result.data?.data
        if (result.resultCode == RESULT_OK && fileUri != null) {
            try {
                // use() closes the stream after decoding; if the decoder yields null, code!!
                // throws and the catch shows the exception message as a toast.
                val bitmap = contentResolver.openInputStream(fileUri).use { BitmapFactory.decodeStream(it) }
                val code = QRCodeDecoder.syncDecodeQRCode(bitmap)
                finished(code!!)
            } catch (e: Exception) {
                Toast.makeText(applicationContext, e.message.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            chooseFile.launch(Intent.createChooser(intent, "Select a config file"))
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, "Please install a File Manager!", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Up goes through onBackPressed, which finishes without calling setResult, so the caller sees
     * RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    override fun onBackPressed() {
        finish()
    }
    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // The handler is set and the camera started on every resume, paired with stopCamera in
        // onPause, so the camera runs only while the activity is in the foreground.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }
    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
    }
}
