/*
 * Copies the bitmap's ARGB pixels into a ZXing luminance source, binarizes it and runs the QR
 * reader. Any ZXing or bitmap failure becomes null instead of an exception.
 */
package com.sydetia.v2rayex

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object QRCodeDecoder {
    /** The text of the QR code in [bitmap], or null when it holds none. */
    fun syncDecodeQRCode(bitmap: Bitmap): String? = try {
        // One int per pixel, width × height in total.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // TRY_HARDER trades speed for a more thorough search of the image.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: Exception) {
        null
    }
}
