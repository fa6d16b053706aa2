/*
 * Signs and posts diagnostic reports with a P-256 key kept in the Android Keystore. upload loads
 * or creates the key, then calls post twice in a fixed order: first an empty check that expects
 * 200 with approved, then the report, which expects 202 with received. post returns null on
 * success, so the first non-null Result ends the flow.
 */
package com.example.slang

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.StringRes
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Non-exportable Android Keystore P-256 and signed fixed-shape uploads. */
internal object DeviceReport {
    data class Result(@param:StringRes val message: Int, val enrollmentKey: String? = null)

    fun upload(id: String, report: String): Result {
        val pair = keys()
        val encodedKey = encode(pair.public.encoded)
        /**
         * A failed check returns early, so the report body is sent only after the check passes.
         */
        post(id, encodedKey, pair, "check", "", 200, "approved")?.let { return it }
        return post(id, encodedKey, pair, "reports", report, 202, "received") ?: Result(R.string.yo_report_ok)
    }

    /**
     * Keeps two threads from both finding no entry and each generating a pair under the same
     * alias.
     */
    @Synchronized
    private fun keys(): KeyPair {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = store.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
        if (entry != null) return KeyPair(entry.certificate.publicKey, entry.privateKey)

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256).build())
        return generator.generateKeyPair()
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun post(
        id: String,
        encodedKey: String,
        pair: KeyPair,
        path: String,
        body: String,
        expectedCode: Int,
        successField: String,
    ): Result? {
        val url = "$HOST$path"
        // Whole seconds, e.g. 12_345_678 ms gives "12345"; the same string is signed and sent as
        // Yo-Time.
        val time = (System.currentTimeMillis() / 1000L).toString()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            // The signed text is the method, URL, time, id and body, joined by newlines; for the
            // check call the last line is empty.
            update(listOf("POST", url, time, id, body).joinToString("\n").toByteArray())
            encode(sign())
        }

        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            with(connection) {
                // Redirects are not followed, so any 3xx response ends in yo_report_fail.
                instanceFollowRedirects = false
                connectTimeout = 5_000
                readTimeout = 7_000
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Idempotency-Key", id)
                setRequestProperty("Yo-Key", encodedKey)
                setRequestProperty("Yo-Time", time)
                setRequestProperty("Yo-Signature", signature)
                doOutput = true
            }
            val bytes = body.toByteArray()
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }

            return when (connection.responseCode) {
                // Only this case returns the Base64 public key, so it can be displayed.
                403 -> Result(R.string.yo_report_approval, encodedKey)
                400, 413 -> Result(R.string.yo_report_format)
                expectedCode -> {
                    val response = JSONObject(connection.inputStream.use { it.readBytes() }
                        .toString(Charsets.UTF_8))
                    // Success needs JSON true under successField and the echoed id; a string
                    // "true" or a different id fails, and a reply that is not JSON throws out of
                    // post.
                    if (response.opt(successField) != true || response.optString("id") != id) {
                        Result(R.string.yo_report_fail)
                    } else {
                        null
                    }
                }
                else -> Result(R.string.yo_report_fail)
            }
        } finally {
            connection.disconnect()
        }
    }

    private const val ALIAS = "yo.report.p256.v1"
    private const val HOST = "https://yo-reports.example/v1/"
}
