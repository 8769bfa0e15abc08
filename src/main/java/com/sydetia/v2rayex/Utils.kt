/*
 * Stateless helpers shared by the screens. They cover hashing, AES and Base64 wrapping for stored
 * profile text, and TCP latency probing whose three-digit text the list adapters sort and colour.
 * They also create QR images and format protocols, transports, flags and latency for display. The
 * decoding helpers return "" or false on bad input instead of throwing.
 */
package com.sydetia.v2rayex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Utils {

    /**
     * Lowercase hex of the MD5 digest of the UTF-8 bytes, always 32 characters long.
     */
    fun MD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // The SHA-256 digest of the key text is always 32 bytes, so any key string yields an
        // AES-256 key.
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, secret, IvParameterSpec(iv)) }
    }

    /**
     * AES-256 (key from the SHA-256 of [key]) with a random IV written before the cipher text, as
     * Base64 text.
     */
    fun encrypt(text: String, key: String): String {
        // A new random IV on each call means the same text seals differently every time; decrypt
        // reads the IV back from the first 16 bytes.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /** The text [encrypt] sealed, or "" when [text] is not such a text for [key]. */
    fun decrypt(text: String, key: String): String = try {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        // Input shorter than 16 bytes, a wrong key or bad padding throws here and becomes "".
        String(cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, 16)).doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    /** Base64 text to UTF-8 text; "" when it is not Base64. */
    fun decode(text: String): String = try {
        String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    /**
     * NO_WRAP keeps the result on one line; decode reads it back with DEFAULT, which ignores line
     * breaks.
     */
    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** TCP connect time to host:port in ms as "NNN" (001..999); "999" when it cannot connect. */
    fun pingIPAddress(host: String, port: String): String = try {
        // Only the connect is timed, with a 1999 ms timeout, and the socket closes right away. A
        // 45 ms connect gives "045"; 1500 ms is clamped to "999", the same as a failure. The fixed
        // width makes text sorting follow latency order.
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(host, port.toInt()), 1999) }
        (System.currentTimeMillis() - start).coerceIn(1, 999).toString().padStart(3, '0')
    } catch (e: Exception) {
        "999"
    }

    fun createQRCode(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixel i sits at column i % size and row i / size, in the row-major order createBitmap
        // expects.
        val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /**
     * The millisecond time is followed by a random number below 1000000, which is not zero-padded,
     * so the length of the result varies.
     */
    fun randomTimeCode(): String = System.currentTimeMillis().toString() + SecureRandom().nextInt(1000000)

    /** The request part of an HTTP header obfuscation, with empty path and Host lists to fill. */
    fun getHttpRequest(): String =
        JSONObject().put("path", JSONArray()).put("headers", JSONObject().put("Host", JSONArray())).toString()

    /**
     * Only a JSON object counts; a top-level array gives false.
     */
    fun isValidJson(text: String): Boolean = try {
        JSONObject(text)
        true
    } catch (e: Exception) {
        false
    }

    fun formatProtocol(protocol: String): String = when (protocol) {
        "vmess" -> "VMess"
        "vless" -> "VLess"
        "trojan" -> "Trojan"
        "shadowsocks" -> "Shadowsocks"
        "socks" -> "SOCKS"
        else -> protocol.uppercase()
    }

    fun formatTransport(network: String): String = when (network) {
        "kcp" -> "mKCP"
        "ws" -> "WebSocket"
        "h2" -> "HTTP/2"
        "grpc" -> "gRPC"
        else -> network.uppercase()
    }

    /** The drawable named by a two-letter country code, or the plain flag when there is none. */
    fun getFlags(context: Context, isoCode: String): Int {
        // getIdentifier returns 0 when no drawable has that name, which falls back to
        // R.drawable.flag.
        val id = context.resources.getIdentifier(isoCode.lowercase(), "drawable", context.packageName)
        return if (id != 0) id else R.drawable.flag
    }

    /** Green up to speeda ms, amber up to speedb ms, red beyond. */
    fun htmlColor(ms: Int): String = when {
        // The boundaries are inclusive: a value equal to speeda is still green, and one equal to
        // speedb is still amber.
        ms <= speeda -> "#2E7D32"
        ms <= speedb -> "#EF6C00"
        else -> "#C62828"
    }

    fun stopVService(context: Context) {
        context.stopService(Intent(context, V2RayVpnService::class.java))
    }
}
